package com.valmelin.weather.free.weather.listener;

/**
 * Told when the lock screen setting is switched on or off, with the screen that switched it
 * ("LOCK_HOME" from the home toolbar, "LOCK_SETTINGS" from the drawer).
 */
public interface LockStateListener {
    void onLockStateChanged(boolean isLock, String source);
}
