/*
 * Writes error and debug lines to the Android log under one tag. Each line is prefixed with the
 * simple class name and method of the caller, read from the current stack trace.
 */
package com.utility;

import android.util.Log;

/**
 * Log helpers that tag each line with the calling class and method.
 */
public class DebugLog {
    private static final String TAG = "WeatherApp";

    public static void loge(String message) {
        Log.e(TAG, where() + message);
    }

    public static void loge(Throwable throwable) {
        Log.e(TAG, where() + throwable, throwable);
    }

    public static void logd(String message) {
        Log.d(TAG, where() + message);
    }

    private static String where() {
        StackTraceElement[] trace = new Throwable().getStackTrace();
        if (trace.length < 3) return "";
        // Frame 0 is where() and frame 1 is the loge or logd overload, so frame 2 is their caller;
        // calling where() from any other depth names the wrong frame.
        StackTraceElement caller = trace[2];
        String className = caller.getClassName();
        // For example, a call from com.utility.UtilsLib inside isNetworkConnect gives the prefix
        // "UtilsLib.isNetworkConnect: ".
        return className.substring(className.lastIndexOf('.') + 1) + "." + caller.getMethodName() + ": ";
    }
}
