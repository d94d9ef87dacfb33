package com.valmelin.weather.free.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.utility.SharedPreference;
import com.valmelin.weather.free.R;

import java.util.Locale;

/**
 * Some makers stop apps in the background unless the user allows them in the maker's auto-start
 * manager. On those phones the app points there: a warning icon on the home toolbar until the
 * manager has been opened once, then the drawer row. Elsewhere nothing shows.
 */
public class AutoStartHelper {
    private static final String KEY_AUTO_START_OPENED = "KEY_AUTO_START_OPENED";
    /** Maker (Build.MANUFACTURER, lower case) and its auto-start manager screen. */
    private static final String[][] MANAGERS = {
            {"xiaomi", "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"oppo", "com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"vivo", "com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"letv", "com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"huawei", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"honor", "com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"asus", "com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"}};

    private static String[] findManager() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        for (String[] manager : MANAGERS) {
            if (manager[0].equals(maker)) return manager;
        }
        return null;
    }

    /** Whether this phone's maker has an auto-start manager. */
    public static boolean shouldShowEnableAutoStart(Context context) {
        return findManager() != null;
    }

    /** Whether a change of the background features should re-check the auto-start hint. */
    public static boolean shouldCheckAutoStart(Context context) {
        return shouldShowEnableAutoStart(context);
    }

    /** The toolbar warning icon shows until the manager has been opened once; then the drawer row. */
    public static boolean shouldShowWarningIcon(Context context) {
        return shouldShowEnableAutoStart(context) && !SharedPreference.getBoolean(context, KEY_AUTO_START_OPENED, false);
    }

    /** Explains the auto start; its button opens the manager. */
    public static void showAutoStartDialog(Context context, MaterialDialog.SingleButtonCallback listener) {
        new MaterialDialog.Builder(context)
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_enable_auto_start)
                .negativeText(R.string.lbl_later)
                .onPositive((dialog, which) -> openAutoStartSettings(context, listener))
                .show();
    }

    /**
     * Opens the maker's auto-start manager (the app's system settings when that screen is
     * missing), then tells the listener, which hides the warning.
     */
    public static void openAutoStartSettings(Context context, MaterialDialog.SingleButtonCallback listener) {
        String[] manager = findManager();
        if (manager == null) return;
        Intent intent = new Intent().setComponent(new ComponentName(manager[1], manager[2]));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (context.getPackageManager().resolveActivity(intent, 0) == null) {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        SharedPreference.setBoolean(context, KEY_AUTO_START_OPENED, true);
        if (listener != null) {
            listener.onClick(null, DialogAction.POSITIVE);
        }
    }
}
