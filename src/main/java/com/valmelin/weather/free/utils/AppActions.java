/*
 * Every public method builds one intent and passes it to start, which adds FLAG_ACTIVITY_NEW_TASK
 * whenever the context is not an Activity. rateApp and openFullVersion share openStorePage, which
 * tries the market: scheme first and falls back to the store's https page when no app handles it.
 * shareApp and reportProblem build their text from string resources and the installed package's
 * name and version.
 */
package com.valmelin.weather.free.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valmelin.weather.free.R;

/**
 * The drawer menu's outside actions: each starts one intent.
 */
public class AppActions {
    /** Store id of the full (paid) version. */
    public static final String FULL_VERSION_PACKAGE = "com.valmelin.weather.pro";

    public static void shareApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.msg_share_app) + "\n"
                + "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        // The chooser makes the user pick the receiving app each time, under the drawer_share
        // title.
        start(context, Intent.createChooser(intent, context.getString(R.string.drawer_share)));
    }

    public static void rateApp(Context context) {
        openStorePage(context, context.getPackageName());
    }

    /** An e-mail to the support address, with the app and its version in the subject. */
    public static void reportProblem(Context context) {
        // Stays empty when the package lookup fails, so the subject then has two spaces between
        // the app name and the colon.
        String version = "";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // ACTION_SENDTO with a mailto: URI limits the handlers to e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.report_problem_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + version + ": "
                + context.getString(R.string.drawer_report_problem));
        // No fallback here: when no mail app exists, ActivityNotFoundException from startActivity
        // reaches the caller.
        start(context, intent);
    }

    public static void openMoreApps(Context context) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id="
                + context.getString(R.string.store_developer_id))));
    }

    public static void openFullVersion(Context context) {
        openStorePage(context, FULL_VERSION_PACKAGE);
    }

    /** The store app's page, or the store's web page when no store app is installed. */
    private static void openStorePage(Context context, String packageName) {
        try {
            // Throws ActivityNotFoundException when no store app handles the market: scheme, which
            // sends control to the web fallback.
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private static void start(Context context, Intent intent) {
        // A service or application context has no task of its own, so startActivity needs
        // FLAG_ACTIVITY_NEW_TASK there.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
