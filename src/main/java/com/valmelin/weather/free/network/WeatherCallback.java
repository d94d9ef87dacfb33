package com.valmelin.weather.free.network;

/**
 * The one callback of every API request (WeatherRequest, IpLocationRequester, ApiRequestTask),
 * called on the main thread.
 */
public interface WeatherCallback {

    /**
     * @param result the answer's body
     * @param url    the URL that was requested
     */
    void onWeatherResult(RequestType requestType, String result, String url);

    /**
     * @param errorCode the HTTP status, or 0 when no answer came
     * @param message   what went wrong
     */
    void onWeatherError(RequestType requestType, int errorCode, String message);
}
