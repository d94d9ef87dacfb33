/*
 * Asks NotificationManagerCompat, on each call, whether the user has left this app's notifications
 * switched on in the system settings.
 */
package com.valmelin.weather.free.utils;

import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Reads the system's notification switch for this app.
 */
public class NotificationChecker {

    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
