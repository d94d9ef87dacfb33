package com.valmelin.weather.free.utils;

import android.content.Context;

import com.valmelin.weather.free.database.PreferenceHelper;

/**
 * App settings read by the services.
 */
public class ConfigManager {

    private static ConfigManager instance;

    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    /** The current-location setting (KEY_CURRENT_LOCATION), which puts the device's place first. */
    public boolean isAutoLocationEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
    }
}
