/*
 * Brings background features back when its broadcast arrives, reading saved preferences each time:
 * the news service when news is on and overlay permission is granted, the ongoing and daily
 * notification schedules, the screen-state receiver for the lock screen and, below Android 8.0,
 * the lock-screen and location services. The intent's action is not checked, so any broadcast
 * routed here does the same work, in order, inside one try block.
 */
package com.valmelin.weather.free.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.news.NewsPrefs;
import com.valmelin.weather.free.service.LocationService;
import com.valmelin.weather.free.service.ServiceLockScreen;
import com.valmelin.weather.free.utils.NotificationHelper;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    public void onReceive(Context context, Intent intent) {
        DebugLog.loge("BootUpReceiver");
        try {
            if (NewsPrefs.isWeatherNewsEnabled(context) && RuntimePermissions.checkOverlayPermission(context)) {
                NewsPrefs.startNewsService(context);
            }

            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                NotificationHelper.scheduleOngoingNotification(context);
            }

            if (PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", context)) {
                NotificationHelper.scheduleDailyNotification(context);
            }

            if (WeatherUtils.shouldShowLockScreen(context)) {
                registerScreenReceiver(context);
                // Android 8.0 and later forbid starting a background service from here, so only
                // older versions start it directly.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(new Intent(context, ServiceLockScreen.class));
                }
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(new Intent(context, LocationService.class));
            }
        } catch (Exception e) {
            // Any exception skips every later step and is only printed.
            e.printStackTrace();
        }
    }


    private void registerScreenReceiver(Context context) {
        try {
            // SCREEN_ON and SCREEN_OFF reach only receivers registered in code, hence registration
            // on the application context, which holds it for the process's life; each call adds
            // another receiver instance.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);

            LockScreenReceiver mReceiver = new LockScreenReceiver();
            context.getApplicationContext().registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


}
