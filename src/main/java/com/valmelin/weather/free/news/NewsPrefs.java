package com.valmelin.weather.free.news;

import android.content.Context;
import android.content.Intent;

import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.Event;
import com.utility.DebugLog;

import org.greenrobot.eventbus.EventBus;

/**
 * The "today's weather news" switch (off until the user turns it on) and the service it runs.
 */
public class NewsPrefs {

    private static final String KEY_WEATHER_NEWS = "KEY_WEATHER_NEWS";

    public static boolean isWeatherNewsEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR(KEY_WEATHER_NEWS, context);
    }

    /**
     * Saves the switch, tells the drawer through WEATHER_NEWS_STATUS_CHANGED, and starts or stops
     * the news service.
     */
    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        PreferenceHelper.saveBooleanSPR(KEY_WEATHER_NEWS, enabled, context);
        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
        if (enabled) {
            startNewsService(context);
        } else {
            context.stopService(new Intent(context, WeatherNewsService.class));
        }
    }

    public static void startNewsService(Context context) {
        try {
            context.startService(new Intent(context, WeatherNewsService.class));
        } catch (Exception e) {
            // Background starts are refused from API 26; the boot receiver starts it again.
            DebugLog.loge(e);
        }
    }
}
