/*
 * Abstract base for the app's home-screen weather widgets: the system delivers update, resize,
 * enable/disable and click broadcasts here, and subclasses draw each widget through updateWidget
 * using the helpers below. Resizes record the widget's maximum height under a preference key
 * chosen by getRowCount, and the canFitRows checks later compare that stored height against fixed
 * per-row thresholds. Clicks are sent as broadcasts back to the concrete subclass with the real
 * action in an extra, and onReceive dispatches on that extra to navigate, refresh, open the
 * calendar, alarm or settings. Refreshes go through WidgetService, and WidgetUpdater holds the
 * per-widget refreshing state that refreshWidgetLoadingState reads.
 */
package com.valmelin.weather.free.widgets.provider;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.activities.SettingActivity;
import com.valmelin.weather.free.custom.BlurredBitmapDrawable;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.utils.AutoStartHelper;
import com.valmelin.weather.free.utils.DateFormatter;
import com.valmelin.weather.free.utils.LocaleContextHelper;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.utils.WidgetBackgroundHelper;
import com.valmelin.weather.free.models.Event;
import com.valmelin.weather.free.models.WindSpeed;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.service.WidgetService;
import com.valmelin.weather.free.widgets.WidgetNavigator;
import com.valmelin.weather.free.widgets.WidgetSettings;
import com.valmelin.weather.free.widgets.WidgetUpdater;
import com.valmelin.weather.free.widgets.hourly.WidgetDailyService;
import com.valmelin.weather.free.widgets.hourly.WidgetHourlyService;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Shared behaviour for all weather widget sizes. Subclasses supply the layout, the row count used
 * by the height checks, and the provider class used for navigation.
 */
public abstract class WeatherWidgetProvider extends AppWidgetProvider {

    /**
     * Created lazily in onReceive the first time a next or previous action arrives, then reused by
     * this instance.
     */
    protected WidgetNavigator navigator;
    /**
     * "C" or "F"; reset from the user's preference by updateFormatPreferences, which onUpdate
     * calls before drawing any widget.
     */
    protected String temperatureUnit = "C";
    /**
     * "12h" or "24h"; the empty-view builders pick "hh:mm a" or "HH:mm" from it, so they see the
     * default "12h" unless updateFormatPreferences ran first in this instance.
     */
    protected String timeFormat = "12h";
    /**
     * Set in onUpdate to the number of saved addresses, before any widget is drawn.
     */
    protected int widgetCount = 0;

    public abstract int getLayoutResource(Context context);

    public abstract void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId);

    /**
     * Must return 1 to 4 for the height handling to apply; any other value stores no height and
     * makes every canFitRows check return false.
     */
    public abstract int getRowCount();

    /**
     * Passed to WidgetNavigator on next and previous clicks.
     */
    public abstract Class getProviderClass();

    /**
     * Enabling and disabling both post the same event, because either can change whether the app
     * needs to stay running in the background.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Ask for an auto start manager check if needed
        if (AutoStartHelper.shouldCheckAutoStart(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        // Ask for an auto start manager check if needed
        if (AutoStartHelper.shouldCheckAutoStart(context)) {
            EventBus.getDefault().post(Event.CHECK_AUTO_START_MANAGER);
        }
    }

    /**
     * Records the new maximum height for this widget size, updates the shared min-height-fit flag
     * and redraws every widget. The flag uses the same thresholds as canFitRowsAtMinHeight, so the
     * two agree for the same stored height.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        context = LocaleContextHelper.wrap(context);

        // Expects the options bundle to carry the max-height value; unboxing a missing value would
        // throw here.
        int maxHeight = (Integer) newOptions.get(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        // Only the most recent resize of any widget with this row count is stored, because the key
        // depends on the row count and not on the widget id. For example, two rows and a max
        // height of 230 stores 230 and sets the flag to true, since 230 >= 224.
        if (getRowCount() == 1) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", maxHeight);
            if (maxHeight >= 100) {
                WidgetUpdater.setMinHeightFit(context, true);
            } else {
                WidgetUpdater.setMinHeightFit(context, false);
            }
        } else if (getRowCount() == 2) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", maxHeight);
            if (maxHeight >= 224) {
                WidgetUpdater.setMinHeightFit(context, true);
            } else {
                WidgetUpdater.setMinHeightFit(context, false);
            }
        } else if (getRowCount() == 3) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", maxHeight);
            if (maxHeight >= 345) {
                WidgetUpdater.setMinHeightFit(context, true);
            } else {
                WidgetUpdater.setMinHeightFit(context, false);
            }
        } else if (getRowCount() == 4) {
            SharedPreference.setInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", maxHeight);
            if (maxHeight >= 468) {
                WidgetUpdater.setMinHeightFit(context, true);
            } else {
                WidgetUpdater.setMinHeightFit(context, false);
            }
        }
        // Redraws all widgets, not just this one, because the min-height-fit flag written above is
        // shared.
        WeatherUtils.updateAllWidgets(context);

        DebugLog.loge("\n---------------\nRow: " + getRowCount()
                + "\nmaxHeight: " + maxHeight + "\n---------------");
    }

    /**
     * The lowest of the three threshold sets. For one or two rows, a device whose Build.MODEL
     * starts with the listed prefix passes even when the stored height is lower. A size never
     * resized reads the default of 1, so it fails unless that model check matches.
     */
    protected boolean canFitRowsWithDevice(Context context) {
        String deviceName = Build.MODEL;

        boolean fitRows = false;
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            // For example, a stored height of 90 gives true for one row (90 >= 89) even though
            // canFitRowsAtMinHeight would give false (90 < 100).
            fitRows = maxHeight >= 89 || deviceName.startsWith("SM-G950F");
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            fitRows = maxHeight >= 198 || deviceName.startsWith("SM-G950F");
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            fitRows = maxHeight >= 308;
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            fitRows = maxHeight >= 417;
        }

        return fitRows;
    }

    /**
     * Middle threshold set, the same one onAppWidgetOptionsChanged uses for the min-height-fit
     * flag; the default height of 1 fails every row count.
     */
    protected boolean canFitRowsAtMinHeight(Context context) {
        boolean fitRows = false;
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            fitRows = maxHeight >= 100;
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            fitRows = maxHeight >= 224;
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            fitRows = maxHeight >= 345;
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            fitRows = maxHeight >= 468;
        }

        return fitRows;
    }

    /**
     * Highest threshold set. For a height between the min and max sets, such as 250 for two rows
     * (>= 224 but < 270), this returns false while canFitRowsAtMinHeight returns true.
     */
    protected boolean canFitRowsAtMaxHeight(Context context) {
        boolean fitRows = false;
        if (getRowCount() == 1) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_ONE_ROW", 1);
            fitRows = maxHeight >= 125;
        } else if (getRowCount() == 2) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_TWO_ROW", 1);
            fitRows = maxHeight >= 270;
        } else if (getRowCount() == 3) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_THREE_ROW", 1);
            fitRows = maxHeight >= 415;
        } else if (getRowCount() == 4) {
            int maxHeight = SharedPreference.getInt(context, "APPWIDGET_MAX_HEIGHT_FOUR_ROW", 1);
            fitRows = maxHeight >= 560;
        }

        return fitRows;
    }

    /**
     * Builds the widget date text, putting the short weekday in front only when the formatted date
     * does not already begin with it.
     */
    protected String formatDayAndDate(Context context, String timeZone) {
        StringBuilder dayAndDate = new StringBuilder();
        String day = UtilsLib.getDateTime(System.currentTimeMillis(), "EEE");
        String date = DateFormatter.formatDate(context, System.currentTimeMillis(), timeZone);
        // Stops the weekday appearing twice: if the date text already starts with "Mon", nothing
        // is prepended; otherwise the result is "Mon, " followed by the date text.
        if (!date.startsWith(day)) {
            dayAndDate.append(day);
            dayAndDate.append(", ");
        }
        dayAndDate.append(date);

        return dayAndDate.toString().trim();
    }

    /**
     * Converts the given speed to the unit stored under WIND_SPEED_UNIT, rounds it to a whole
     * number and appends the unit label, with a space between.
     */
    public static String formatWindSpeed(Context context, double windSpeed) {
        StringBuilder windSpeedText = new StringBuilder();

        // The preference defaults to km/h, so a user who never chose a unit gets the first branch.
        // Any stored value other than the four named units falls through to the unconverted
        // branch.
        if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Kmh.toString())) {
            windSpeedText.append(String.valueOf(Math.round(WeatherUtils.convertToKmh(windSpeed))));
            windSpeedText.append(" ");
            windSpeedText.append(context.getString(R.string.distance_km));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Ms.toString())) {
            windSpeedText.append(String.valueOf(Math.round(WeatherUtils.convertToMs(windSpeed))));
            windSpeedText.append(" ");
            windSpeedText.append(context.getString(R.string.distance_ms));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Knot.toString())) {
            windSpeedText.append(String.valueOf(Math.round(WeatherUtils.convertToKnot(windSpeed))));
            windSpeedText.append(" ");
            windSpeedText.append(context.getString(R.string.distance_knot));
        } else if (SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString()).equals(WindSpeed.Fts.toString())) {
            windSpeedText.append(String.valueOf(Math.round(WeatherUtils.convertToFts(windSpeed))));
            windSpeedText.append(" ");
            windSpeedText.append(context.getString(R.string.distance_fts));
        } else {
            // if none from above, it is miles per hour
            windSpeedText.append(String.valueOf(Math.round(windSpeed)));
            windSpeedText.append(" ");
            windSpeedText.append(context.getString(R.string.distance_mi));
        }

        return windSpeedText.toString().trim();
    }

    /**
     * Uses the icon mapped from the icon code unless the description contains "Humid", which is
     * case-sensitive and replaces it with the humidity drawable.
     */
    protected int getIconResource(String desc, String icon) {
        int iconResource = WeatherUtils.getIconResource(icon);
        if (desc.contains("Humid")) {
            iconResource = R.drawable.humidity;
        }
        return iconResource;
    }

    /**
     * Starts a background refresh when WidgetUpdater allows one for this address, the network is
     * connected and the weather data is at least 30 minutes old; any null argument skips the whole
     * check.
     */
    protected void refreshIfStale(Context context, Address address, WeatherEntity weatherEntity) {
        if (context == null || address == null || weatherEntity == null) {
            return;
        }

        if (WidgetUpdater.shouldRefresh(ApplicationModules.getAddressId(address)) && UtilsLib.isNetworkConnect(context)) {
            long currentTime = System.currentTimeMillis();
            long updateTime = weatherEntity.getUpdatedTime();
            // Absolute difference, so an update time in the future counts as stale too once it is
            // 30 minutes or more away.
            long difference = Math.abs(currentTime - updateTime);

            // 30 min
            if (difference >= 30 * 60 * 1000) {
                // For example, data updated 45 minutes ago gives 2,700,000 ms, which is at least
                // 1,800,000, so a refresh is requested.
                requestWidgetRefresh(context, address);
            }
        }
    }

    /**
     * The dark-background preference replaces whatever image the helper picked, including the one
     * chosen for an empty name.
     */
    protected int getBackgroundResource(Context context, String imgBg) {
        int resBg = WidgetBackgroundHelper.getBackgroundResource(imgBg);


        if (SharedPreference.getBoolean(context, "KEY_DARK_BACKGROUND_ENABLE", false)) {
            resBg = R.drawable.dark_widget_bg;
        }

        return resBg;
    }

    /**
     * Returns the location's UTC offset in milliseconds. It starts from the entity's offset, given
     * in hours, and replaces it with the time zone's raw offset plus its DST savings only while
     * that zone is in daylight time.
     */
    protected int getUtcOffsetMillis(Address address, WeatherEntity weatherEntity) {
        int utcOffsetMillis = 0;

        try {
            // Fractional hours are kept, so "5.5" gives 1000 * 60 * 60 * 5.5 = 19,800,000 ms. An
            // offset that fails to parse lands in the catch and yields 0.
            utcOffsetMillis = (int) (1000 * 60 * 60 * Float.parseFloat(weatherEntity.getOffset()));
            //check if the selected location or auto location
            if (address.isCurrentAddress) {
                // For the device's own location, the default time zone is used instead of the
                // entity's time zone name.
                int utcOffset = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
                    utcOffset += TimeZone.getDefault().getDSTSavings();
                    // Only inside daylight time is the parsed offset replaced. Outside it, the
                    // value from the entity stays, even if it differs from the zone's raw offset.
                    if (utcOffsetMillis != utcOffset)
                        utcOffsetMillis = utcOffset;
                }

            } else {
                // An unrecognised zone ID gives GMT from TimeZone.getTimeZone, which has no
                // daylight time, so the parsed offset is kept.
                TimeZone zone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                int zoneOffset = zone.getRawOffset();
                if (zone.inDaylightTime(Calendar.getInstance().getTime())) {
                    zoneOffset += zone.getDSTSavings();
                    if (utcOffsetMillis != zoneOffset)
                        utcOffsetMillis = zoneOffset;
                }
            }

        } catch (Exception e) {
            // Any failure, including a null address or entity, ends as offset 0, meaning UTC.
            DebugLog.loge(e);
            utcOffsetMillis = 0;
        }

        return utcOffsetMillis;
    }

    /**
     * Redraws each requested widget unless WeatherUtils says widgets may not be updated now, in
     * which case nothing is drawn and super is not called.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (!WeatherUtils.canUpdateWidgets(context)) {
            return;
        }

        // Wrapping gives the locale-aware context to everything below, so strings and dates follow
        // the app's chosen language.
        context = LocaleContextHelper.wrap(context);

        widgetCount = ApplicationModules.getAddressList(context).size();

        // Must run before the loop so updateWidget reads the current timeFormat and
        // temperatureUnit.
        updateFormatPreferences(context);

        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            DebugLog.logd("appWidgetId: " + appWidgetId);
            // Each widget is drawn in its own try, so one failing widget does not stop the rest
            // from updating.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * Wires every clickable part of a full widget. Address must not be null, because its formatted
     * address is read for the settings intent.
     */
    protected void bindClickIntents(Context context, RemoteViews views, int appWidgetId, Address address) {
        // Each action broadcast carries this widget's id, so onReceive knows which widget was
        // clicked.
        PendingIntent nextIntent = createActionIntent(context, appWidgetId, "com.valmelin.weather.freeWIDGET_NEXT");
        PendingIntent previousIntent = createActionIntent(context, appWidgetId, "com.valmelin.weather.freeWIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, appWidgetId, "com.valmelin.weather.freeWIDGET_REFRESH");
        // The loading-animation icon gets a broadcast whose action matches no branch in onReceive,
        // so a click on it while a refresh is shown changes nothing.
        PendingIntent fakeIntent = createActionIntent(context, 11, "fake");

        // Bind intents
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget_animation, fakeIntent);

        // Used as templates for list items: each item's fill-in intent is merged into these, and
        // onReceive then sees the hourly or daily action with this widget's id.
        PendingIntent hourlyTemplate = createActionIntent(
                context, appWidgetId, "com.valmelin.weather.free.WIDGET_HOURLY_NEXT");
        PendingIntent dailyTemplate = createActionIntent(
                context, appWidgetId, "com.valmelin.weather.free.WIDGET_DAILY_NEXT");

        // Set the PendingIntent template for the hourly and daily list to respond to item click
        views.setPendingIntentTemplate(R.id.widget_hourly_list, hourlyTemplate);
        views.setPendingIntentTemplate(R.id.widget_daily_list, dailyTemplate);

        // Datetime view
        bindCalendarAlarmClicks(context, views, appWidgetId);

        // Tapping the widget body opens settings for this widget's location. The action set to the
        // widget id keeps each widget's PendingIntent separate, as the existing comment notes.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT is also the request code here. Each widget's intent is
        // kept distinct by its action, which is set to the widget id.
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        intent = new Intent(context, MainActivity.class);
        intent.putExtra("OPEN_WIDGET_SETTINGS", "OPEN_WIDGET_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Unlike the body intent, this one sets no action, so every widget shares one
        // PendingIntent for the settings icon and FLAG_UPDATE_CURRENT keeps the latest extras.
        views.setOnClickPendingIntent(R.id.iv_widget_setting, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // Only visibility changes here, so the icon's click intent is bound in either case.
        if (WidgetSettings.isSettingIconEnabled(context)) {
            views.setViewVisibility(R.id.iv_widget_setting, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_widget_setting, View.GONE);
        }
    }

    /**
     * Binds clicks on the date text to open the calendar
     * and clicks on the hour text to open the alarm
     *
     * @param context     Context
     * @param views       RemoteViews
     * @param appWidgetId int
     */
    private void bindCalendarAlarmClicks(final Context context, final RemoteViews views, final int appWidgetId) {
        PendingIntent calendarIntent = createActionIntent(context, appWidgetId,
                "WIDGET_OPEN_CALENDAR");

        PendingIntent alarmIntent = createActionIntent(context, appWidgetId,
                "WIDGET_OPEN_ALARM");

        views.setOnClickPendingIntent(R.id.tv_widget_date, calendarIntent);
        views.setOnClickPendingIntent(R.id.tv_widget_hour, alarmIntent);
    }

    /**
     * super handles the standard widget broadcasts, such as update and options changed, which call
     * back into onUpdate and onAppWidgetOptionsChanged. After that, only intents carrying the
     * custom action extra are handled.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        if (intent != null && intent.getExtras() != null) {
            // Get bundle from calling
            Bundle extras = intent.getExtras();

            // Get action name from this bundle, if it used by this widget to do some thing
            String action = "";
            // -1 remains when the widget id extra is missing; the actions below still run with
            // that id.
            int appWidgetId = -1;
            if (extras.containsKey("com.valmelin.weather.freeWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("com.valmelin.weather.freeWIDGET_ACTION", ""));
            }
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }

            // Only handle actions sent by this widget
            if (!action.isEmpty()) {
                // Actions are compared with separate ifs rather than else-if, but each string
                // matches at most one branch.
                DebugLog.loge("[" + appWidgetId + "]: " + action);

                if (navigator == null) {
                    navigator = new WidgetNavigator();
                }

                // Check to do an action
                if (action.equals("com.valmelin.weather.freeWIDGET_NEXT")) {
                    navigator.next(context, appWidgetId, getProviderClass());
                }
                // Check to do an action
                if (action.equals("com.valmelin.weather.freeWIDGET_PREVIOUS")) {
                    navigator.previous(context, appWidgetId, getProviderClass());
                }
                // Check to do an action
                if (action.equals("com.valmelin.weather.freeWIDGET_REFRESH")) {
                    // The stored address of this widget is looked up by name, and the refresh
                    // starts only if a matching address still exists.
                    String addrId = WidgetUpdater.getWidgetAddress(context, appWidgetId);
                    WidgetUpdater.prepareRefresh(addrId);

                    DebugLog.loge("address_id: " + addrId);
                    Address address = ApplicationModules.getAddressByName(context, addrId);
                    if (address != null) {
                        // The refreshing flag must be set before refreshWidgetLoadingState runs,
                        // because that method reads it to choose between the refresh icon and the
                        // animation.
                        WidgetUpdater.setRefreshing(appWidgetId, ApplicationModules.getAddressId(address));
                        requestWidgetRefresh(context, address);
                        // Shows the animation at once, without waiting for WidgetService to finish
                        // and redraw.
                        refreshWidgetLoadingState(context, appWidgetId);
                    }
                }

                // Marks this widget in WidgetUpdater's hourly list and then redraws it, so the
                // draw can see the mark.
                if (action.equals("com.valmelin.weather.free.WIDGET_HOURLY_NEXT")) {
                    WidgetUpdater.hourlyWidgetIds.add(String.valueOf(appWidgetId));
                    WeatherUtils.refreshWidget(context, appWidgetId);
                }

                if (action.equals("com.valmelin.weather.free.WIDGET_DAILY_NEXT")) {
                    WidgetUpdater.dailyWidgetIds.add(String.valueOf(appWidgetId));
                    WeatherUtils.refreshWidget(context, appWidgetId);
                }

                // Date and hour taps open the calendar or alarm only when the user has enabled
                // that cell; otherwise they open this widget's settings.
                if (action.equals("WIDGET_OPEN_CALENDAR")) {
                    boolean cellEnabledDate = WidgetSettings.isDateClickEnabled(context);
                    if (cellEnabledDate) {
                        WeatherUtils.openCalendar(context);
                    } else {
                        openSettingsForWidget(context, appWidgetId);
                    }
                }

                if (action.equals("WIDGET_OPEN_ALARM")) {
                    boolean cellEnabledHour = WidgetSettings.isHourClickEnabled(context);
                    if (cellEnabledHour) {
                        WeatherUtils.openAlarm(context);
                    } else {
                        openSettingsForWidget(context, appWidgetId);
                    }
                }
            }
        }
    }

    /**
     * Open settings when the clicked date or hour cell is disabled
     *
     * @param context     Context
     * @param appWidgetId int
     */
    private void openSettingsForWidget(final Context context, final int appWidgetId) {
        try {
            // If the widget has no stored address, getAddressByName can return null and this chain
            // throws; the catch then leaves the tap without effect.
            String addrId = ApplicationModules.getAddressByName(context, WidgetUpdater.getWidgetAddress(context, appWidgetId)).getFormatted_address();
            Intent intent = new Intent(context, SettingActivity.class);
            intent.setAction(String.valueOf(appWidgetId));
            intent.putExtra("KEY_LOCATION_WIDGET", addrId);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the layout shown when a widget has no location, using the device's default time zone
     * for the date and the current timeFormat for the clock.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_location_not_found,
                context.getString(R.string.lbl_location_not_found));

        views.setTextViewText(R.id.tv_widget_date,
                formatDayAndDate(context, TimeZone.getDefault().getID()));
        // The empty image name leaves the choice to WidgetBackgroundHelper, and the
        // dark-background preference still overrides it.
        views.setImageViewResource(R.id.iv_background_widget_empty, getBackgroundResource(context, ""));

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        // Bind the intents
        bindCalendarAlarmClicks(context, views, appWidgetId);

        // This body intent passes the widget id as an extra instead of the location name that
        // bindClickIntents uses.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    /**
     * Transparent version of the empty layout. It binds the full widget's click intents for the
     * address from WidgetSettings.getAddress and then rebinds the body.
     */
    public RemoteViews createTransparentEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                R.layout.view_widget_transparent_empty);
        views.setTextViewText(R.id.tv_location_not_found,
                context.getString(R.string.lbl_location_not_found));

        views.setTextViewText(R.id.tv_widget_date,
                formatDayAndDate(context, TimeZone.getDefault().getID()));

        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        // Bind the intents
        bindCalendarAlarmClicks(context, views, appWidgetId);
        // bindClickIntents already binds the date and hour cells, so the call above rebinds them
        // with equal intents. It also needs getAddress to return non-null.
        bindClickIntents(context, views, appWidgetId, WidgetSettings.getAddress(context));


        // Replaces the body click set inside bindClickIntents, because a later
        // setOnClickPendingIntent on the same view wins, so tapping here passes the widget id
        // instead of a location name.
        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.rl_widget, PendingIntent.getActivity(context, PendingIntent.FLAG_UPDATE_CURRENT, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        return views;
    }

    /**
     * Connects the daily and hourly lists to their RemoteViewsService factories for this widget.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected void bindRemoteAdapters(Context context, RemoteViews views, int appWidgetId) {
        // Set up the intent that populates the list view in the widget
        Intent dailyIntent = new Intent(context, WidgetDailyService.class);
        // Add the widget id to the intent
        dailyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Set the data for the intent to potentially distinguish the adapter
        dailyIntent.setData(Uri.parse(dailyIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // Set the RemoteViewsService adapter to the list view
        views.setRemoteAdapter(R.id.widget_daily_list, dailyIntent);
        views.setEmptyView(R.id.widget_daily_list, R.layout.view_widget_empty);

        // Set up the intent that populates the list view in the widget
        Intent hourlyIntent = new Intent(context, WidgetHourlyService.class);
        // Add the widget id to the intent
        hourlyIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // Set the data for the intent to potentially distinguish the adapter
        hourlyIntent.setData(Uri.parse(hourlyIntent.toUri(Intent.URI_INTENT_SCHEME)));

        // Set the RemoteViewsService adapter to the list view
        views.setRemoteAdapter(R.id.widget_hourly_list, hourlyIntent);
        views.setEmptyView(R.id.widget_hourly_list, R.layout.view_widget_empty);
    }

    /**
     * Draws a blurred, uniformly dark bitmap at the given opacity as the widget background; a
     * missing color resource is logged and the background is left unchanged.
     */
    protected void applyBackgroundAlpha(Context context, RemoteViews rv, int appWidgetId, float alpha) {
        try {
            // Both gradient stops are the same color, so the result is a flat fill.
            Drawable bitmapDrawable = createGradientDrawable(context, R.color.dark, R.color.dark);
            // alpha is expected in 0 to 1; for example, 0.5 gives Math.round(127.5) = 128.
            bitmapDrawable.setAlpha(Math.round(alpha * 255));
            Bitmap bitmap = BlurredBitmapDrawable.drawableToBitmap(bitmapDrawable);
            Canvas canvas = new Canvas(bitmap);
            // The blur is drawn onto a canvas backed by the same bitmap, so the bitmap passed to
            // the widget holds the blurred result.
            BlurredBitmapDrawable blurredDrawable = new BlurredBitmapDrawable(bitmap);
            blurredDrawable.setRadius(50f);
            blurredDrawable.draw(canvas);
            rv.setImageViewBitmap(R.id.iv_background_widget, bitmap);
        } catch (Resources.NotFoundException ex) {
            DebugLog.loge(ex);
        }
    }

    private GradientDrawable createGradientDrawable(Context context, int startColor, int centerColor) {
        GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
        int startColorHex = ContextCompat.getColor(context, startColor);
        int centerColorHex = ContextCompat.getColor(context, centerColor);
        return new GradientDrawable(orientation, new int[]{startColorHex, centerColorHex});
    }

    /**
     * Reads the clock and temperature preferences into the fields used while drawing; call it
     * before building any views that show time or temperature.
     */
    protected void updateFormatPreferences(Context context) {
        if (WeatherUtils.is12HourFormat(context)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Creates a broadcast to the concrete subclass that onReceive recognises through the custom
     * action extra.
     */
    protected PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // getClass() targets the running subclass, so clicks return to the provider of the same
        // widget size.
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.valmelin.weather.freeWIDGET_ACTION", action);
        // PendingIntents are matched by action, data and component but not by extras. Appending
        // the id, as in "…WIDGET_NEXT42", keeps each widget's intent separate, even though the
        // request code is always 0 and FLAG_UPDATE_CURRENT would otherwise overwrite one widget's
        // extras with another's.
        intent.setAction(action + String.valueOf(appWidgetId));

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Asks WidgetService to refetch weather for one address, identified by its address id.
     * Failures while building or starting the request are logged and dropped.
     */
    protected void requestWidgetRefresh(Context context, Address address) {
        try {
            String addressId = ApplicationModules.getAddressId(address);

            DebugLog.loge("");

            Intent intent = new Intent(context, WidgetService.class);
            intent.putExtra("com.valmelin.weather.freeWIDGET_REFRESH", "com.valmelin.weather.freeWIDGET_REFRESH");
            intent.putExtra("ADDRESS_ID", addressId);
            WidgetService.start(context, intent);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Switches between the refresh icon and its animation, based on WidgetUpdater's refreshing
     * flag for this widget.
     */
    protected void refreshWidgetLoadingState(Context context, int appWidgetId) {
        // A new RemoteViews of the full layout, carrying only the two visibility changes below.
        RemoteViews rv = new RemoteViews(context.getPackageName(), getLayoutResource(context));
        if (WidgetUpdater.isRefreshing(appWidgetId)) {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            rv.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            rv.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Partial, so the texts, images and click intents already shown stay.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
    }
}
