package com.valmelin.weather.free;

/**
 * Build settings of the free app, and the base URL of the weather, geocoding, address search and
 * IP-location API (the local stand-in server, stubs/server, by default). Tests point apiBaseUrl
 * at a server they started.
 */
public class AppConfig {
    public static final boolean adsEnabled = true;
    public static final boolean isProVersion = false;
    public static final boolean isFullVersion = false;

    public static final int STUB_SERVER_PORT = 8765;
    public static String apiBaseUrl = "http://127.0.0.1:" + STUB_SERVER_PORT;
}
