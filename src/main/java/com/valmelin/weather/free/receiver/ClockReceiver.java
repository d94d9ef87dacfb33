/*
 * Reacts to clock broadcasts by running the weather clock-tick handler off the main thread, and
 * restarts the ongoing notification service on the REFRESH_ONGOING_NOTIFICATION action.
 */
package com.valmelin.weather.free.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmelin.weather.free.service.OngoingNotificationService;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICK");
        // This thread starts for every broadcast, so a TIME_TICK, which arrives once a minute,
        // runs handleClockTick on two threads.
        new Thread(() -> refreshWeatherInBackground(context)).start();
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            new Thread(() -> refreshWeather(context)).start();
        } else if (intent.getAction().equals("REFRESH_ONGOING_NOTIFICATION")) {
            OngoingNotificationService.start(context, new Intent());
        }
    }

    private static void refreshWeatherInBackground(Context context) {
        WeatherUtils.handleClockTick(context);
    }

    private static void refreshWeather(Context context) {
        WeatherUtils.handleClockTick(context);
    }
}
