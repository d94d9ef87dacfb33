/*
 * Launches MainActivity with one saved address (Paris) and drives the drawer fragment it exposes
 * statically, clicking rows and toggles and then checking preferences, job schedules, toasts,
 * dialogs and started intents. One StubServer answers network calls for the whole class, and
 * idleUntil polls wherever a result comes from background work rather than the main looper alone.
 * Before each test the JobIntentService enqueuer map is cleared by reflection, and after each one
 * the activity is destroyed unless the test already did so. launch drains the activities started
 * during startup, so next() in each test sees only what its own click started.
 */
package com.valmelin.weather.free.fragments;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.evernote.android.job.JobManager;
import com.utility.SharedPreference;
import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.StubServer;
import com.valmelin.weather.free.activities.radar.RadarActivity;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;
import com.valmelin.weather.free.utils.LocaleContextHelper;
import com.valmelin.weather.free.widget_guide.AppWidgetsGuideActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

import static com.valmelin.weather.free.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer menu as MainActivity hosts it: toggles, units, language and the menu rows. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private static StubServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** JobIntentService keeps its enqueuer, with an earlier test's JobScheduler, in a static map. */
    @Before
    public void forgetEnqueuers() throws Exception {
        // The field is private and static, so it is reached by reflection and cleared for every
        // service at once.
        java.lang.reflect.Field enqueuers = android.support.v4.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }

    /** MainActivity stays registered on the (static) EventBus until it is destroyed. */
    @After
    public void destroy() {
        // The lookup test destroys the activity itself, hence the check before destroying again.
        if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
    }

    private MainActivity launch() {
        Address address = new Address();
        address.setFormatted_address("Paris, France");
        address.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        // A saved address gives MainActivity a page to show, so it does not wait for a location.
        Preference.saveAddress(app, address);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Eight seconds of simulated time lets delayed startup work run before the test starts
        // clicking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        return activity;
    }

    private static void click(MainActivity activity, int id) {
        // The drawer is reached through the static MainActivity.drawerFragment and its root view.
        MainActivity.drawerFragment.getView().findViewById(id).performClick();
        // Four simulated seconds lets work posted by the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    private static Intent next(MainActivity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void togglesScheduleSaveAndPost() {
        MainActivity activity = launch();
        click(activity, R.id.tg_alarm);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        // Turning the alarm on books exactly one request under this tag, and turning it off
        // cancels it again.
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("DailyNotificationJob_3").size());
        click(activity, R.id.tg_alarm);
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertTrue(JobManager.instance().getAllJobRequestsForTag("DailyNotificationJob_3").isEmpty());

        click(activity, R.id.tg_notifi_ongoing);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", app));
        // The ongoing notification books both a platform JobScheduler job under id 121 and a
        // JobManager request under its tag.
        assertNotNull(((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(121));
        assertEquals(1, JobManager.instance().getAllJobRequestsForTag("job_ongoing_notification_tag").size());

        click(activity, R.id.tg_dark_background);
        assertTrue(SharedPreference.getBoolean(app, "KEY_DARK_BACKGROUND_ENABLE", false));
        // The dark background flag is saved and the drawer's indicator becomes visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_dark_background).getVisibility());

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        click(activity, R.id.tg_alarm);
        // With system notifications off, the alarm was previously "false" and stays "false", so
        // the click was refused with a toast.
        assertEquals(app.getString(R.string.txt_enable_notification), ShadowToast.getTextOfLatestToast());
        assertEquals("false", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
    }

    @Test
    public void unitDialogSavesUnitsAndPagesRedraw() {
        MainActivity activity = launch();
        click(activity, R.id.ll_unit_settings);
        // The unit dialog is shown as a fragment tagged "dialog", and its AlertDialog holds the
        // radio groups.
        UnitSettingsDialog dialog = (UnitSettingsDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        ((RadioGroup) alert.findViewById(R.id.rg_temperature)).check(R.id.rb_fahrenheit);
        ((RadioGroup) alert.findViewById(R.id.rg_time_format)).check(R.id.rb_24h);
        ((RadioGroup) alert.findViewById(R.id.rg_wind_speed)).check(R.id.rb_wind_ms);
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Positive saves the choices; eight simulated seconds let the pages start to redraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));

        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));
        // Choosing 24h is stored as the 12h flag set to "false".
        assertEquals("false", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        assertEquals("Ms", SharedPreference.getString(app, "WIND_SPEED_UNIT", ""));
        // Polls until a home page's temperature ends in °F, since the redraw can finish after the
        // looper idles.
        idleUntil(() -> temperatureShown(MainActivity.instance).endsWith("°F"));
    }

    private static String temperatureShown(MainActivity activity) {
        // Scans the fragments for the first HomeWeatherFragment with a non-empty temperature;
        // returning "" while none is drawn keeps idleUntil polling.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            View page = f.getView();
            if (f instanceof HomeWeatherFragment && page != null) {
                String text = ((TextView) page.findViewById(R.id.tv_temperature_home)).getText().toString();
                if (!text.isEmpty()) return text;
            }
        }
        return "";
    }

    @Test
    public void languageDialogPutsTheSimLanguageThirdAndRestartsInIt() {
        // A SIM country of fr is what should put French third in the list.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("fr");
        MainActivity activity = launch();
        click(activity, R.id.ll_languages_settings);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Auto and English always take the first two rows, and the SIM language goes third.
        assertEquals("Auto", dialog.getItems().get(0).toString());
        assertEquals("English", dialog.getItems().get(1).toString());
        assertEquals("Français", dialog.getItems().get(2).toString());
        dialog.setSelectedIndex(2);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // The choice is saved on the positive click, before any restart.
        assertEquals("fr", LocaleContextHelper.getLanguage(app));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent restart = next(activity);
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK means the restart replaces the old task instead of stacking on
        // it.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class, restart).create();
        // The recreated activity already has French resources after create, so the saved language
        // is applied at startup.
        assertEquals("fr", again.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
        // Destroyed here because @After only tears down controller.
        again.destroy();
    }

    @Test
    public void withoutSimTheLanguageComesFromTheIpCountry() {
        MainActivity activity = launch();
        click(activity, R.id.ll_languages_settings);
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // Without a SIM, the third row comes from the IP country the stub server returns, VN, and
        // that code is also stored.
        assertEquals("Tiếng Việt", ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().get(2).toString());
        assertEquals("VN", SharedPreference.getString(app, "KEY_COUNTRY_CODE_BY_IP", ""));
    }

    @Test
    public void languagesLookupEndingAfterTheScreenClosesShowsNothing() throws Exception {
        MainActivity activity = launch();
        // A server that never answers keeps the country lookup running until the screen is gone.
        StubServer.whileNothingAnswers(() -> {
            click(activity, R.id.ll_languages_settings);
            // The activity is destroyed inside the silent window, so @After finds it already
            // destroyed.
            controller.pause().stop().destroy();
        });
        // The list must be empty: any RxJava error raised after destroy makes the test fail.
        assertEquals(Collections.emptyList(), StubServer.idleCollectingRxErrors());
    }

    @Test
    public void menuRowsStartTheirIntents() {
        MainActivity activity = launch();
        click(activity, R.id.llShare);
        // Share goes through a chooser rather than straight to a target.
        assertEquals(Intent.ACTION_CHOOSER, next(activity).getAction());
        click(activity, R.id.llRate);
        // Rate opens the market URI for this app's own package name.
        assertEquals("market://details?id=" + app.getPackageName(), next(activity).getDataString());
        click(activity, R.id.ll_report_problem);
        Intent report = next(activity);
        assertEquals(Intent.ACTION_SENDTO, report.getAction());
        // Report opens a mailto SENDTO intent rather than a chooser.
        assertEquals("mailto", report.getData().getScheme());
        click(activity, R.id.ll_weather_widgets);
        assertEquals(AppWidgetsGuideActivity.class.getName(), next(activity).getComponent().getClassName());
        click(activity, R.id.llWeatherRadar);
        assertEquals(RadarActivity.class.getName(), next(activity).getComponent().getClassName());
    }
}
