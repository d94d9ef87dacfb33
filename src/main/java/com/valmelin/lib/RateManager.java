package com.valmelin.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valmelin.weather.free.R;

/**
 * The rate prompt: due once the app has been started more than a given number of times, until the
 * user rates or declines for good; "later" starts the count again.
 */
public class RateManager {

    private static final String PREFS = "com.valmelin.lib.RATE_PREFS";
    private static final String KEY_STARTS = "STARTS";
    private static final String KEY_ANSWERED = "ANSWERED";

    /** The language the app shows, set by the app at start. */
    public static String language;
    private static volatile boolean dialogDismissed;

    static void countStart(Context context) {
        SharedPreferences prefs = prefs(context);
        prefs.edit().putInt(KEY_STARTS, prefs.getInt(KEY_STARTS, 0) + 1).apply();
    }

    /**
     * Shows the rate dialog when it is due, with the ad view (if any) under its text.
     *
     * @return whether the dialog showed
     */
    public static boolean showRateDialog(final Activity activity, int minStarts, View adView, String appName) {
        final SharedPreferences prefs = prefs(activity);
        if (prefs.getBoolean(KEY_ANSWERED, false) || prefs.getInt(KEY_STARTS, 0) <= minStarts) return false;
        dialogDismissed = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.lbl_rate_title, appName))
                .setMessage(R.string.lbl_rate_message)
                .setPositiveButton(R.string.lbl_rate_now, (dialog, which) -> {
                    prefs.edit().putBoolean(KEY_ANSWERED, true).apply();
                    openStorePage(activity);
                })
                .setNeutralButton(R.string.lbl_later, (dialog, which) -> prefs.edit().putInt(KEY_STARTS, 0).apply())
                .setNegativeButton(R.string.lbl_rate_never, (dialog, which) -> prefs.edit().putBoolean(KEY_ANSWERED, true).apply())
                .setOnDismissListener(dialog -> dialogDismissed = true);
        if (adView != null) {
            if (adView.getParent() instanceof ViewGroup) ((ViewGroup) adView.getParent()).removeView(adView);
            FrameLayout container = new FrameLayout(activity);
            container.addView(adView);
            builder.setView(container);
        }
        builder.show();
        return true;
    }

    public static boolean isDialogDismissed() {
        return dialogDismissed;
    }

    public static void setDialogDismissed(boolean dismissed) {
        dialogDismissed = dismissed;
    }

    private static void openStorePage(Activity activity) {
        String id = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
