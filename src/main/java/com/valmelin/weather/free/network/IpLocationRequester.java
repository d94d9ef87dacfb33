/*
 * Sends the IP-location request through ApiRequestTask with itself as the callback, standing
 * between the request and the real callback so it can track whether a lookup is pending. The flag
 * is set when the request is sent and cleared on either answer before the answer is forwarded.
 */
package com.valmelin.weather.free.network;

import android.content.Context;

/**
 * Looks up the device's location from its IP address and answers the callback with
 * CURRENT_LOCATION_IP. One lookup at a time.
 */
public class IpLocationRequester implements WeatherCallback {
    private final WeatherCallback callback;
    private boolean requesting;

    public IpLocationRequester(WeatherCallback callback) {
        this.callback = callback;
    }

    public boolean isRequesting() {
        return requesting;
    }

    public void request(Context context) {
        // request does not check the flag itself; callers use isRequesting to avoid starting a
        // second lookup.
        requesting = true;
        new ApiRequestTask().request(ApiUrls.getIpLocationUrl(), "CURRENT_LOCATION_IP", false, this, RequestType.CURRENT_LOCATION_IP);
    }

    @Override
    public void onWeatherResult(RequestType requestType, String result, String url) {
        // Cleared before forwarding, so the callback may start a new lookup at once.
        requesting = false;
        if (callback != null) callback.onWeatherResult(requestType, result, url);
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
        requesting = false;
        if (callback != null) callback.onWeatherError(requestType, errorCode, message);
    }
}
