/*
 * Checks and requests the location and draw-over-other-apps permissions. Neither request returns
 * an answer to its caller: the outcome comes back later to the activity's callbacks, which must
 * compare the request codes below to tell them apart.
 */
package com.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Location and overlay (draw over other apps) permissions. The location request answers through
 * onRequestPermissionsResult with request code 1004, the overlay settings screen through
 * onActivityResult with 1102 when the lock screen asks and 1103 otherwise (the weather news).
 */
public class RuntimePermissions {
    public static final int REQUEST_LOCATION = 1004;
    public static final int REQUEST_OVERLAY = 1103;
    public static final int REQUEST_OVERLAY_LOCK_SCREEN = 1102;

    public static boolean checkAccessLocationPermission(Context context) {
        // Either precision is enough, so this is true when only coarse location is granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestLocationPermission(Context context) {
        // A context that is not an Activity cannot show the permission dialog, so the request is
        // dropped silently and no callback follows.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    public static boolean checkOverlayPermission(Context context) {
        // Before API 23 this permission is granted at install time, so the check returns true
        // without asking the system.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    public static void requestOverlayPermission(Activity activity) {
        requestOverlayPermission(activity, REQUEST_OVERLAY);
    }

    /**
     * The one-argument overload uses REQUEST_OVERLAY; callers that need to tell the lock-screen
     * case apart pass REQUEST_OVERLAY_LOCK_SCREEN.
     */
    public static void requestOverlayPermission(Activity activity, int requestCode) {
        if (activity == null) return;
        // Opens the system overlay settings page for this app's own package; the caller's
        // onActivityResult gets requestCode back and has to check the permission again to learn
        // the outcome.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, requestCode);
    }
}
