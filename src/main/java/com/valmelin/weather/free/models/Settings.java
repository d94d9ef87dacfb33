package com.valmelin.weather.free.models;

/**
 * The notification and lock-screen switches kept as one object under KEY_SETTINGS.
 */
public class Settings {
    public boolean isDailyNotification;
    public boolean isOngoingNotification;
    public boolean isLockScreen;
}
