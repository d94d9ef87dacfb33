package com.valmelin.weather.free.network;

/**
 * Fetches the weather of a place and answers the callback with its request type.
 */
public class WeatherRequest {
    private final RequestType requestType;
    private final WeatherCallback callback;
    private String addressName;

    public WeatherRequest(RequestType requestType, WeatherCallback callback) {
        this.requestType = requestType;
        this.callback = callback;
    }

    public WeatherRequest(WeatherCallback callback) {
        this(RequestType.WEATHER_REQUEST, callback);
    }

    /**
     * The place the next fetch is for; it tags the request.
     */
    public void setAddressName(String addressName) {
        this.addressName = addressName;
    }

    /**
     * @param time seconds since the epoch; 0 or -1 mean now
     */
    public void fetchWeather(double latitude, double longitude, long time) {
        new ApiRequestTask().request(ApiUrls.getWeatherUrl(latitude, longitude, time),
                addressName == null ? requestType.toString() : addressName, false, callback, requestType);
    }
}
