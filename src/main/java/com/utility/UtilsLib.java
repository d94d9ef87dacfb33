/*
 * Small helpers shared across the app: date formatting, a network check, toasts posted to the main
 * thread, and a default uncaught-exception handler installed once that logs the error and then
 * hands it on.
 */
package com.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UtilsLib {
    /**
     * Set by the first preventCrashError call, so later calls return without wrapping the handler
     * a second time.
     */
    private static boolean crashLogger;

    /**
     * Formats milliseconds with a SimpleDateFormat pattern in the device's time zone.
     */
    public static String getDateTime(long millis, String pattern) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. For
        // example, pattern "HH:mm" gives 24-hour hours and minutes in local time.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static boolean isNetworkConnect(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing service and a missing active network both count as offline; any exception
            // thrown here also returns false.
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            DebugLog.loge(e);
            return false;
        }
    }

    public static void showToast(Context context, String message) {
        if (context == null || message == null) return;
        // Posting to the main looper lets any thread call this; the toast appears once the main
        // thread reaches the posted task.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
    }

    public static void showToast(Context context, int resId) {
        if (context == null) return;
        showToast(context, context.getString(resId));
    }

    /**
     * Logs an exception that no code catches before the process's default handler ends the app.
     */
    public static void preventCrashError(Context context) {
        if (crashLogger) return;
        crashLogger = true;
        // The earlier handler is kept and called after logging, so the usual crash handling still
        // runs; without this chaining the error would only be logged.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            DebugLog.loge(throwable);
            if (previous != null) previous.uncaughtException(thread, throwable);
        });
    }
}
