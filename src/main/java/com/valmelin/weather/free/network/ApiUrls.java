package com.valmelin.weather.free.network;

import android.net.Uri;

import com.valmelin.weather.free.AppConfig;

/**
 * The API's URLs, all under AppConfig.apiBaseUrl.
 */
public class ApiUrls {

    /**
     * Weather for a place; time in seconds, 0 or less meaning now.
     */
    public static String getWeatherUrl(double lat, double lng, long time) {
        String url = AppConfig.apiBaseUrl + "/weather?lat=" + lat + "&lng=" + lng;
        return time > 0 ? url + "&time=" + time : url;
    }

    /**
     * Reverse geocoding: the address at a place.
     */
    public static String getAddressUrl(double lat, double lng) {
        return AppConfig.apiBaseUrl + "/geocode?lat=" + lat + "&lng=" + lng;
    }

    /**
     * The places whose name matches a text.
     */
    public static String getSearchAddressUrl(String text) {
        return AppConfig.apiBaseUrl + "/search?q=" + Uri.encode(text);
    }

    /**
     * The caller's location from its IP address.
     */
    public static String getIpLocationUrl() {
        return AppConfig.apiBaseUrl + "/iplocation";
    }

    /**
     * The caller's country code from its IP address, as plain text.
     */
    public static String getCountryCodeUrl() {
        return AppConfig.apiBaseUrl + "/pep/gcc";
    }

    /**
     * The radar map page; the caller appends the latitude, then "&lng=" and "&overlay=".
     */
    public static String getRadarPageUrl() {
        return AppConfig.apiBaseUrl + "/radar?lat=";
    }
}
