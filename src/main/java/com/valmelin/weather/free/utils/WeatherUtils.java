package com.valmelin.weather.free.utils;

import android.content.Context;

/**
 * The app's shared helpers: settings read by several screens, weather text and icons, units,
 * widgets, notifications and the lock screen.
 */
public class WeatherUtils {

    // ---- core: models, parsing, units, network, stored data ----

    // ---- current location ----

    // ---- notifications, jobs and the clock ----

    // ---- widgets ----

    // ---- lock screen and weather news ----

    // ---- drawer, settings, language ----

    // ---- radar ----

    // ---- main screen ----
}
