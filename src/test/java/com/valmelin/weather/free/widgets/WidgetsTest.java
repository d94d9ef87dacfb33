/*
 * Tests the three transparent home-screen widget providers under Robolectric. Each test caches
 * weather for one or more addresses, creates widgets through ShadowAppWidgetManager and reads the
 * rendered views back. The checks cover units, moving between addresses, server refresh, the
 * hourly and daily list factories, layout choice on resize and where taps lead. createWidget and
 * click idle the main looper after acting, so provider updates have been applied before text reads
 * a TextView from the view the shadow inflated for a widget id.
 */
package com.valmelin.weather.free.widgets;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.StubServer;
import com.valmelin.weather.free.activities.SettingActivity;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.service.WidgetService;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.widget_guide.AppWidgetSettingActivity;
import com.valmelin.weather.free.widgets.hourly.WidgetHourlyService;
import com.valmelin.weather.free.widgets.transparent.WidgetTransparentProvider_4x4;
import com.valmelin.weather.free.widgets.transparent.WidgetTransparentProvider_5x1;
import com.valmelin.weather.free.widgets.transparent.WidgetTransparentProvider_5x2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.lang.reflect.Method;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The three transparent widgets, their refresh, lists and settings. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(app);
    private final ShadowAppWidgetManager widgets = shadowOf(manager);

    /** A saved place with cached weather: now at fahrenheit, 24 hours (one degree warmer each) and 8 days. */
    private Address saveAddress(String name, double lat, double lng, double fahrenheit) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.saveAddress(app, address);
        // Times are epoch seconds. Hour i is at now + i × 3600 with fahrenheit + i, and day i is
        // at now + i × 86400 with a maximum of fahrenheit + 9 and a minimum of fahrenheit − 9 − i,
        // so each day's minimum is one degree lower.
        long now = System.currentTimeMillis() / 1000;
        StringBuilder hours = new StringBuilder();
        for (int i = 0; i < 24; i++) {
            hours.append(i == 0 ? "" : ",").append("{\"time\":").append(now + i * 3600).append(",\"temperature\":").append(fahrenheit + i).append(",\"icon\":\"rain\"}");
        }
        StringBuilder days = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            days.append(i == 0 ? "" : ",").append("{\"time\":").append(now + i * 86400).append(",\"temperatureMax\":").append(fahrenheit + 9)
                    .append(",\"temperatureMin\":").append(fahrenheit - 9 - i).append(",\"moonPhase\":\"0.5\",\"icon\":\"snow\"}");
        }
        // The timezone is UTC with offset 0, and the currently block supplies the values behind
        // the widgets' detail rows.
        WeatherEntity weather = WeatherUtils.parseWeatherEntity("{\"timezone\":\"UTC\",\"offset\":\"0\",\"currently\":{\"temperature\":" + fahrenheit
                + ",\"summary\":\"Clear\",\"icon\":\"clear-day\",\"humidity\":0.63,\"uvIndex\":5,\"windSpeed\":10,\"precipType\":\"snow\","
                + "\"precipProbability\":\"0.375\"},\"hourly\":{\"data\":[" + hours + "]},\"daily\":{\"data\":[" + days + "]}}");
        ApplicationModules.getInstance().saveWeatherData(app, ApplicationModules.getAddressId(address), weather);
        return address;
    }

    private int createWidget(Class provider, int layout) {
        // Idling lets the update the provider posts be applied before anything is read.
        int id = widgets.createWidget(provider, layout);
        idle();
        return id;
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private void click(int widgetId, int viewId) {
        // performClick fires the view's pending intent; idling then lets the resulting broadcast
        // update the widget.
        widgets.getViewFor(widgetId).findViewById(viewId).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void widgetsShowFirstAddressInChosenUnits() {
        // Paris is saved first and every widget shows it: 68°F is 20°C, the day maximum 77°F is
        // 25°C and the minimum 59°F is 15°C.
        saveAddress("Paris", 48.85, 2.35, 68);
        saveAddress("Sydney", -33.87, 151.21, 86);
        PreferenceHelper.saveBooleanSPR("KEY_FORMAT_TIME_12H", true, app);
        int big = createWidget(WidgetTransparentProvider_4x4.class, R.layout.view_widget_transparent_4x4);
        int wide = createWidget(WidgetTransparentProvider_5x2.class, R.layout.view_widget_transparent_5x2);
        int row = createWidget(WidgetTransparentProvider_5x1.class, R.layout.view_widget_transparent_5x1);
        for (int id : new int[]{big, wide, row}) {
            assertEquals("Paris", text(id, R.id.tv_address_name));
            assertEquals("20", text(id, R.id.tv_temp));
            assertEquals("Clear", text(id, R.id.tv_summary));
            assertEquals("25", text(id, R.id.tv_temp_max));
            assertEquals("15", text(id, R.id.tv_temp_min));
            assertTrue(text(id, R.id.tv_widget_hour).matches("\\d\\d:\\d\\d"));
            // With the 12-hour setting on, the hour text keeps two digits and the AM or PM marker
            // goes to its own view.
            assertTrue(text(id, R.id.tv_time_type).matches("AM|PM"));
        }
        for (int id : new int[]{big, wide}) {
            // From the cached values: humidity 0.63 shows 63%, UV 5 shows 5 (Moderate),
            // probability 0.375 is 37.5 and shows as 38%, and wind speed 10 gives 16 km/h here and
            // 4 m/s later, which matches 10 miles per hour converted and rounded. A moonPhase of
            // 0.5 picks the full-moon icon.
            assertEquals("63%", text(id, R.id.tv_humidity));
            assertEquals("5 (Moderate)", text(id, R.id.tv_uv_index));
            assertEquals("(Snow) 38%", text(id, R.id.tv_rain_probability));
            assertEquals("16 km/h", text(id, R.id.tv_wind));
            assertEquals(R.drawable.ic_moon_full, shadowOf(((android.widget.ImageView) widgets.getViewFor(id)
                    .findViewById(R.id.iv_moon_phases)).getDrawable()).getCreatedFromResId());
        }

        // Here the Fahrenheit setting is a boolean. After updateAllWidgets the stored values show
        // unconverted, and with 24-hour time the marker view is empty.
        PreferenceHelper.saveBooleanSPR("KEY_FAHRENHEIT_TEMPERATURE", true, app);
        PreferenceHelper.saveBooleanSPR("KEY_FORMAT_TIME_12H", false, app);
        SharedPreference.setString(app, "WIND_SPEED_UNIT", "Ms");
        WeatherUtils.updateAllWidgets(app);
        idle();
        assertEquals("68", text(big, R.id.tv_temp));
        assertEquals("77", text(row, R.id.tv_temp_max));
        assertEquals("4 m/s", text(wide, R.id.tv_wind));
        assertEquals("", text(row, R.id.tv_time_type));
    }

    @Test
    public void nextAndPreviousMoveThroughAddresses() {
        saveAddress("Paris", 48.85, 2.35, 68);
        saveAddress("Sydney", -33.87, 151.21, 86);
        int id = createWidget(WidgetTransparentProvider_5x2.class, R.layout.view_widget_transparent_5x2);
        // Next moves to the second saved address, Sydney at 86°F, shown as 30°C; previous returns
        // to Paris.
        click(id, R.id.iv_next_widget);
        assertEquals("Sydney", text(id, R.id.tv_address_name));
        assertEquals("30", text(id, R.id.tv_temp));
        click(id, R.id.iv_previous_widget);
        assertEquals("Paris", text(id, R.id.tv_address_name));

        // The refresh tap's loading state leaves what the widget shows.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        click(id, R.id.iv_refresh_widget);
        assertEquals("Paris", text(id, R.id.tv_address_name));
    }

    @Test
    public void staleWeatherIsFetchedFromServerAndRedrawn() throws Exception {
        // 1000°F is (1000 − 32) × 5 / 9 ≈ 537.8, shown as 538; the extreme value lets the test
        // tell cached weather from fetched weather.
        saveAddress("Oslo", 59.91, 10.75, 1000);
        // The cached weather was fetched long ago.
        String cache = "com.valmelin.weather.freeWEATHER_DATA";
        // The cache holds the weather as escaped JSON, so the pattern matches updatedTime followed
        // by a backslash and a quote. It sets the time to 1 ms after the epoch, which makes the
        // entry stale.
        SharedPreference.setString(app, cache, SharedPreference.getString(app, cache, "").replaceAll("updatedTime\\\\\":\\d+", "updatedTime\\\\\":1"));
        int id = createWidget(WidgetTransparentProvider_5x1.class, R.layout.view_widget_transparent_5x1);
        assertEquals("538", text(id, R.id.tv_temp));
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A pending job 114 shows that creating a widget with stale weather enqueued
        // WidgetService.
        assertNotNull("WidgetService was not started", scheduler.getPendingJob(114));

        StubServer server = StubServer.start();
        try {
            WidgetService service = Robolectric.buildService(WidgetService.class).create().get();
            // onHandleWork is invoked by reflection on a worker thread, with the refresh extra and
            // the address id "Oslo"; the fetched weather is later read back under that same key.
            Intent work = new Intent().putExtra("com.valmelin.weather.freeWIDGET_REFRESH", "").putExtra("ADDRESS_ID", "Oslo");
            Method onHandleWork = WidgetService.class.getDeclaredMethod("onHandleWork", Intent.class);
            onHandleWork.setAccessible(true);
            Thread worker = new Thread(() -> {
                try {
                    onHandleWork.invoke(service, work);
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            // While the worker runs, the main looper is advanced in 100 ms steps so anything the
            // refresh posts to it can run; after 2000 rounds the test gives up.
            for (int i = 0; i < 2000 && worker.isAlive(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            assertFalse("the refresh did not end", worker.isAlive());
        } finally {
            server.stop();
        }
        idle();
        WeatherEntity fetched = ApplicationModules.getInstance().getWeatherData(app, "Oslo");
        // The expected text rounds the fetched Fahrenheit value before converting and then rounds
        // again; a value below 200 proves the 1000°F cache was replaced.
        String shown = String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(fetched.getCurrently().getTemperature()))));
        assertTrue(fetched.getCurrently().getTemperature() < 200);
        assertEquals(shown, text(id, R.id.tv_temp));
    }

    @Test
    public void withoutAddressEmptyViewOpensSettings() {
        // With no saved address the widget shows the location-not-found text, and a tap on its
        // body opens SettingActivity.
        int id = createWidget(WidgetTransparentProvider_4x4.class, R.layout.view_widget_transparent_4x4);
        assertEquals(app.getString(R.string.lbl_location_not_found), text(id, R.id.tv_location_not_found));
        click(id, R.id.rl_widget);
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hourlyAndDailyListsShowCachedPagesAndTapsMoveOn() {
        // 50°F at hour 0 is 10°C. Day 1 has a maximum of 59°F, 15°C, and a minimum of 50 − 9 − 1 =
        // 40°F, 4.4°C, shown as 4.
        saveAddress("Paris", 48.85, 2.35, 50);
        int id = createWidget(WidgetTransparentProvider_4x4.class, R.layout.view_widget_transparent_4x4);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory hourly = Robolectric.buildService(WidgetHourlyService.class).create().get().onGetViewFactory(intent);
        RemoteViewsService.RemoteViewsFactory daily = Robolectric.buildService(com.valmelin.weather.free.widgets.hourly.WidgetDailyService.class)
                .create().get().onGetViewFactory(intent);
        hourly.onCreate();
        daily.onCreate();
        // The hourly list shows five rows per page.
        assertEquals(5, hourly.getCount());
        assertEquals("10°", rowText(hourly, 0, R.id.tv_item_temp));
        assertEquals("15° / 4°", rowText(daily, 1, R.id.tv_item_temp));

        // A tap on a row goes through the provider's template and shows the next page.
        Intent tap = new Intent(app, WidgetTransparentProvider_4x4.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        app.sendBroadcast(new Intent(tap).putExtra("com.valmelin.weather.freeWIDGET_ACTION", "com.valmelin.weather.free.WIDGET_HOURLY_NEXT"));
        app.sendBroadcast(new Intent(tap).putExtra("com.valmelin.weather.freeWIDGET_ACTION", "com.valmelin.weather.free.WIDGET_DAILY_NEXT"));
        idle();
        // onDataSetChanged makes the factories read the page again. The hourly page now starts at
        // hour 5, 55°F or 12.8°C, shown as 13, and three daily rows remain of the eight cached
        // days.
        hourly.onDataSetChanged();
        daily.onDataSetChanged();
        assertEquals("13°", rowText(hourly, 0, R.id.tv_item_temp));
        assertEquals(3, daily.getCount());
    }

    private String rowText(RemoteViewsService.RemoteViewsFactory factory, int position, int viewId) {
        // Applies one factory row to a throwaway FrameLayout and reads the text of one TextView
        // from it.
        RemoteViews row = factory.getViewAt(position);
        View view = row.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    @Test
    public void resizingToLargerHeightPicksLargerLayout() {
        int id = createWidget(WidgetTransparentProvider_4x4.class, R.layout.view_widget_transparent_4x4);
        WidgetTransparentProvider_4x4 provider = (WidgetTransparentProvider_4x4) widgets.getAppWidgetProviderFor(id);
        // Without size options the provider uses the plain 4x4 layout; a reported maximum height
        // of 600 switches it to the note8 variant.
        assertEquals(R.layout.view_widget_transparent_4x4, provider.getLayoutResource(app));
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 600);
        provider.onAppWidgetOptionsChanged(app, manager, id, options);
        assertEquals(R.layout.view_widget_transparent_4x4_note8, provider.getLayoutResource(app));
    }

    @Test
    public void dateAndHourTapsOpenCalendarAlarmOrSettingsAsSet() {
        saveAddress("Paris", 48.85, 2.35, 68);
        int id = createWidget(WidgetTransparentProvider_5x2.class, R.layout.view_widget_transparent_5x2);
        // By default a date tap opens the calendar at a time URI and an hour tap opens the alarm
        // list.
        click(id, R.id.tv_widget_date);
        assertTrue(shadowOf(app).getNextStartedActivity().getData().toString().startsWith("content://com.android.calendar/time"));
        click(id, R.id.tv_widget_hour);
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());

        // Clicking both checkboxes in AppWidgetSettingActivity changes the two tap targets, and
        // the opacity bar is set to 80. After idling, both taps open SettingActivity, and the date
        // tap passes the shown address name.
        AppWidgetSettingActivity settings = Robolectric.buildActivity(AppWidgetSettingActivity.class).setup().get();
        settings.findViewById(R.id.cb_widget_date_click).performClick();
        settings.findViewById(R.id.cb_widget_hour_click).performClick();
        ((SeekBar) settings.findViewById(R.id.sb_widget_opacity)).setProgress(80);
        idle();
        click(id, R.id.tv_widget_date);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Paris", opened.getStringExtra("KEY_LOCATION_WIDGET"));
        click(id, R.id.tv_widget_hour);
        assertEquals(SettingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The opacity set there reaches the background as 0..1.
        float[] alpha = new float[1];
        // An anonymous subclass overrides applyBackgroundAlpha to capture its value; progress 80
        // arrives as 0.8.
        new WidgetTransparentProvider_5x2() {
            @Override
            protected void applyBackgroundAlpha(Context context, RemoteViews rv, int appWidgetId, float value) {
                alpha[0] = value;
            }
        }.updateWidget(app, manager, id);
        assertEquals(0.8f, alpha[0], 0.001f);
    }
}
