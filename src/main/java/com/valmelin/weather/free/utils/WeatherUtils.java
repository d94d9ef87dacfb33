package com.valmelin.weather.free.utils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.icu.util.ULocale;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.AlarmClock;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.ImageView;

import com.evernote.android.job.JobManager;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;
import com.valmelin.weather.free.AppConfig;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.LiveBackgroundRes;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.news.NewsPrefs;
import com.valmelin.weather.free.service.LockScreenService;
import com.valmelin.weather.free.widgets.transparent.WidgetTransparentProvider_4x4;
import com.valmelin.weather.free.widgets.transparent.WidgetTransparentProvider_5x1;
import com.valmelin.weather.free.widgets.transparent.WidgetTransparentProvider_5x2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's shared helpers: settings read by several screens, weather text and icons, units,
 * widgets, notifications and the lock screen.
 */
public class WeatherUtils {

    /** Lower case without accents (and đ as d), trimmed: the form the local search compares. */
    public static String normalizeText(String text) {
        if (text == null) {
            return "";
        }
        String decomposed = Normalizer.normalize(text.trim().toLowerCase(Locale.US), Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}+", "").replace('\u0111', 'd');
    }

    /** Now, in milliseconds. */
    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    /** The weather API's answer as a WeatherEntity; null when it is not one. */
    public static WeatherEntity parseWeatherEntity(String json) {
        WeatherEntity entity =
                DataUtils.parserObject(json, WeatherEntity.class);
        return entity == null || entity.getCurrently() == null ? null : entity;
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    /** The text of an asset file, or "" when it cannot be read. */
    public static String readAssetFile(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            DebugLog.loge(e);
            return "";
        }
    }

    /** Wind speeds come in miles per hour. */
    public static double convertToKmh(double mph) {
        return mph * 1.609344;
    }

    public static double convertToMs(double mph) {
        return mph * 0.44704;
    }

    public static double convertToKnot(double mph) {
        return mph * 0.868976;
    }

    public static double convertToFts(double mph) {
        return mph * 5280 / 3600;
    }

    /** The saved address list changed: the widgets and the ongoing notification are redrawn. */
    public static void notifyAddressListChanged(Context context) {
        redrawWeatherDisplays(context);
    }

    /** Redraws what shows the weather outside the app: the widgets and the ongoing notification. */
    public static void redrawWeatherDisplays(Context context) {
        updateAllWidgets(context);
        if (isOngoingNotificationEnabled(context)) {
            NotificationHelper.updateNotification(context);
        }
    }

    /** Whether the screen is on (interactive); LocationService refreshes the location only then. */
    public static boolean isScreenOn(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    private static final String[] WEATHER_ICON_NAMES = {"clear-day", "clear-night", "partly-cloudy-day",
            "partly-cloudy-night", "cloudy", "rain", "snow", "sleet", "wind", "fog"};
    /** Words of a summary that choose the icon of the same index when the icon name is unknown. */
    private static final String[] WEATHER_SUMMARY_WORDS = {"clear", "", "partly", "", "cloud",
            "rain", "snow", "sleet", "wind", "fog"};
    private static final int[] WEATHER_ICONS = {R.drawable.ic_clear_day, R.drawable.ic_clear_night,
            R.drawable.ic_partly_cloudy_day, R.drawable.ic_partly_cloudy_night, R.drawable.ic_cloudy,
            R.drawable.ic_rain, R.drawable.ic_snow, R.drawable.ic_sleet, R.drawable.ic_wind, R.drawable.ic_fog};

    /** The ongoing notification setting. */
    public static boolean isOngoingNotificationEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context);
    }

    public static boolean isDailyNotificationEnabled(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", context);
    }

    public static boolean isOngoingJobScheduled(Context context) {
        return !JobManager.instance().getAllJobRequestsForTag("job_ongoing_notification_tag").isEmpty();
    }

    /** Each minute: the ongoing notification (it shows the time) and the widgets are redrawn. */
    public static void handleClockTick(Context context) {
        redrawWeatherDisplays(context);
    }

    /**
     * The summary in the app's language: the string "summary_" + the summary in lower case with
     * each run of other characters as "_" ("Partly Cloudy" -> summary_partly_cloudy), else the
     * summary itself.
     */
    public static String getLocalizedSummary(String summary, Context context) {
        if (summary == null) {
            return "";
        }
        String name = "summary_" + summary.trim().toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? summary : context.getString(id);
    }

    /**
     * The icon for a forecast icon name, else for a word of the summary; cloudy when neither fits.
     * One placeholder image serves both sizes, so large changes nothing.
     */
    public static int getWeatherIconRes(String summary, String icon, boolean large) {
        int index = Arrays.asList(WEATHER_ICON_NAMES).indexOf(icon);
        String text = summary == null ? "" : summary.toLowerCase(Locale.US);
        for (int i = 0; index < 0 && i < WEATHER_SUMMARY_WORDS.length; i++) {
            if (!WEATHER_SUMMARY_WORDS[i].isEmpty() && text.contains(WEATHER_SUMMARY_WORDS[i])) {
                index = i;
            }
        }
        if (index < 0) {
            index = 4;
        }
        return WEATHER_ICONS[index];
    }

    private static final Class[] WIDGET_PROVIDERS = {
            WidgetTransparentProvider_4x4.class,
            WidgetTransparentProvider_5x2.class,
            WidgetTransparentProvider_5x1.class};
    private static final int[] MOON_PHASE_ICONS = {R.drawable.ic_moon_new, R.drawable.ic_moon_waxing_crescent,
            R.drawable.ic_moon_first_quarter, R.drawable.ic_moon_waxing_gibbous, R.drawable.ic_moon_full,
            R.drawable.ic_moon_waning_gibbous, R.drawable.ic_moon_last_quarter, R.drawable.ic_moon_waning_crescent};

    /** Widgets are drawn while the screen is on; the clock tick redraws them when it comes on. */
    public static boolean canUpdateWidgets(Context context) {
        return isScreenOn(context);
    }

    /** WidgetService fetches weather for the widgets only with the widget auto update setting on. */
    public static boolean canRefreshWidget(Context context) {
        return isWidgetAutoUpdateEnabled(context);
    }

    /** Redraws every widget of the three providers. */
    public static void updateAllWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class provider : WIDGET_PROVIDERS) {
            redrawWidgets(context, provider, manager.getAppWidgetIds(new ComponentName(context, provider)));
        }
    }

    /** Redraws one widget, whichever provider it belongs to. */
    public static void refreshWidget(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (Class provider : WIDGET_PROVIDERS) {
            for (int id : manager.getAppWidgetIds(new ComponentName(context, provider))) {
                if (id == appWidgetId) {
                    redrawWidgets(context, provider, new int[]{appWidgetId});
                }
            }
        }
    }

    /** Redraws these widgets of the provider class, as its onUpdate does for the system. */
    public static void redrawWidgets(Context context, Class provider, int[] appWidgetIds) {
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            try {
                ((AppWidgetProvider) provider.newInstance()).onUpdate(context,
                        AppWidgetManager.getInstance(context), appWidgetIds);
            } catch (ReflectiveOperationException e) {
                DebugLog.loge(e);
            }
        }
    }

    /** The 4x4 widget's hourly and daily lists reload their rows. */
    public static void notifyWidgetDataChanged(Context context, int appWidgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_hourly_list);
        manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_daily_list);
    }

    /** The large icon for a forecast icon name. */
    public static int getIconResource(String icon) {
        return getWeatherIconRes(null, icon, true);
    }

    /** The moon phase 0..1 (0 and 1 new, 0.5 full) as one of eight icons. */
    public static int getMoonPhaseIcon(double moonPhase) {
        return MOON_PHASE_ICONS[(int) (Math.round(moonPhase * 8) % 8 + 8) % 8];
    }

    /** The UV index with its level, e.g. "5 (Moderate)". */
    public static String formatUvIndex(Context context, double uvIndex) {
        int level = uvIndex < 3 ? R.string.uv_low : uvIndex < 6 ? R.string.uv_moderate
                : uvIndex < 8 ? R.string.uv_high : uvIndex < 11 ? R.string.uv_very_high : R.string.uv_extreme;
        return Math.round(uvIndex) + " (" + context.getString(level) + ")";
    }

    /** A precipitation probability (0..1, as text) in percent; 0 when missing or unreadable. */
    public static int rainPercent(String probability) {
        try {
            return probability == null ? 0 : Math.round(Float.parseFloat(probability) * 100);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The precipitation type's name; rain when there is none. */
    public static String getPrecipTypeName(Context context, String precipType) {
        if ("snow".equals(precipType)) {
            return context.getString(R.string.precip_snow);
        }
        return context.getString("sleet".equals(precipType) ? R.string.precip_sleet : R.string.precip_rain);
    }

    /** The 12-hour clock setting (KEY_FORMAT_TIME_12H); 24-hour when unset. */
    public static boolean is12HourFormat(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FORMAT_TIME_12H", context);
    }

    /** The °F setting (KEY_FAHRENHEIT_TEMPERATURE); °C when unset. */
    public static boolean isFahrenheit(Context context) {
        return PreferenceHelper.getBooleanSPR("KEY_FAHRENHEIT_TEMPERATURE", context);
    }

    /** Whether the device's location (GPS or network) is switched on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** Opens the calendar at today. */
    public static void openCalendar(Context context) {
        Uri uri = CalendarContract.CONTENT_URI.buildUpon().appendPath("time")
                .appendPath(String.valueOf(System.currentTimeMillis())).build();
        startOutsideActivity(context, new Intent(Intent.ACTION_VIEW, uri));
    }

    /** Opens the alarm clock. */
    public static void openAlarm(Context context) {
        startOutsideActivity(context, new Intent(AlarmClock.ACTION_SHOW_ALARMS));
    }

    private static void startOutsideActivity(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    /** Removes the weather lock screen: its window goes with LockScreenService. */
    public static void stopLockScreen(Context context) {
        context.stopService(new Intent(context, LockScreenService.class));
    }

    /** The lock screen is shown when its setting is on and the app may draw over other apps. */
    public static boolean shouldShowLockScreen(Context context) {
        return isLockScreenEnabled(context) && canDrawOverlays(context);
    }

    public static boolean isLockScreenEnabled(Context context) {
        return PreferenceHelper.isLockScreenEnable(context);
    }

    /** The "draw over other apps" permission that the lock screen and the weather news need. */
    public static boolean canDrawOverlays(Context context) {
        return RuntimePermissions.checkOverlayPermission(context);
    }

    /** Opens the system's overlay-permission screen; the answer comes back as request 1102. */
    public static void requestOverlayPermission(Activity activity) {
        RuntimePermissions.requestOverlayPermission(activity, RuntimePermissions.REQUEST_OVERLAY_LOCK_SCREEN);
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        return NewsPrefs.isWeatherNewsEnabled(context);
    }

    /** A stored °F temperature in the chosen unit, e.g. "20°C". */
    public static String formatTemperature(Context context, double fahrenheit) {
        return isFahrenheit(context) ? Math.round(fahrenheit) + "°F" : Math.round(fahrenheitToCelsius(fahrenheit)) + "°C";
    }

    /** The window type of a view drawn over other apps. */
    @SuppressWarnings("deprecation")
    public static int overlayWindowType() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
    }

    /**
     * The supported language (R.array.key_language_support) for a country code: the code whose
     * region is that country ("br" gives "pt-BR"), else the country's main language when supported
     * ("fr" gives "fr", "us" gives "en"), else "en".
     */
    public static String getLanguageForCountry(Context context, String countryCode) {
        if (countryCode == null || countryCode.isEmpty()) return "en";
        String[] languages = context.getResources().getStringArray(R.array.key_language_support);
        for (String l : languages) {
            String[] split = l.split("-");
            if (split.length > 1 && split[1].equalsIgnoreCase(countryCode)) return l;
        }
        String main = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            main = ULocale.addLikelySubtags(new ULocale("und_" + countryCode.toUpperCase(Locale.US))).getLanguage();
        } else {
            for (Locale locale : Locale.getAvailableLocales()) {
                if (locale.getCountry().equalsIgnoreCase(countryCode)) main = locale.getLanguage();
            }
        }
        return Arrays.asList(languages).contains(main) ? main : "en";
    }

    /** The text with its first letter in upper case. */
    public static String capitalize(String text) {
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /** Weather alerts (the settings screen's switch, on until switched off). */
    public static boolean isWeatherAlertEnabled(Context context) {
        return getSetting("KEY_WEATHER_ALERT", true, context);
    }

    /** Widget auto update (on until switched off). */
    public static boolean isWidgetAutoUpdateEnabled(Context context) {
        return getSetting("KEY_WIDGET_AUTO_UPDATE", true, context);
    }

    /** Whether addresses show their full text rather than the locality (off until switched on). */
    public static boolean isFullAddressEnabled(Context context) {
        return getSetting("KEY_SHOW_FULL_ADDRESS", false, context);
    }

    private static boolean getSetting(String key, boolean defaultValue, Context context) {
        String value = PreferenceHelper.getStringKey(key, context);
        return value.isEmpty() ? defaultValue : Boolean.parseBoolean(value);
    }

    /** Puts the fragment into the container under the tag. */
    public static void addFragment(FragmentManager fragmentManager, String tag,
                                   Fragment fragment, int containerId) {
        fragmentManager.beginTransaction().replace(containerId, fragment, tag).commit();
    }

    /** The live (video) background switch; off, since no video art ships with the app. */
    public static boolean liveBackgroundEnabled = false;

    public static boolean isLiveBackgroundEnabled() {
        return liveBackgroundEnabled;
    }

    /** The home screen's background drawable for a background key (a forecast icon name). */
    public static int getBackgroundRes(String backgroundKey) {
        String key = backgroundKey == null ? "" : backgroundKey;
        switch (key) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
                return R.drawable.bg_clear_night;
            case "partly-cloudy-day":
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy;
            case "cloudy":
            case "fog":
            case "wind":
                return R.drawable.bg_cloudy;
            case "rain":
            case "sleet":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            default:
                return R.drawable.bg1;
        }
    }

    /** The live background of a key: its background's colour, and no video (none ships). */
    public static LiveBackgroundRes getLiveBackground(String backgroundKey, Context context) {
        Drawable background = ContextCompat.getDrawable(context, getBackgroundRes(backgroundKey));
        return new LiveBackgroundRes(((ColorDrawable) background).getColor(), 0);
    }

    public static void loadBackground(Context context, int drawableRes, ImageView imageView) {
        imageView.setImageResource(drawableRes);
    }

    public static void setKeepScreenOn(Activity activity, boolean keepOn) {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static boolean isEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /** A failed ad load is tried again (up to the callers' retry units) while ads are on. */
    public static boolean shouldRetryAds() {
        return AppConfig.adsEnabled;
    }
}
