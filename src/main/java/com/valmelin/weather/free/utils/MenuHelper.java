package com.valmelin.weather.free.utils;

/**
 * The drawer menu entries that the radar screen acts on.
 */
public class MenuHelper {

    public enum MenuItem {
        HOME, MANAGER_LOCATION, WEATHER_FORECAST
    }
}
