package com.valmelin.weather.free.network;

/**
 * What a request was for; handed back with its result or error.
 */
public enum RequestType {
    WEATHER_REQUEST,
    NOTIFI_WEATHER,
    NOTIFI_TEMP_WEATHER,
    CURRENT_LOCATION_IP,
    ADDRESS_DETAILS,
    SEARCH_ADDRESS
}
