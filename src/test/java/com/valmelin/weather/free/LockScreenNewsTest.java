/*
 * Robolectric tests of the weather lock screen and the daily weather news. After ServiceLockScreen
 * is created, a screen broadcast makes an audio focus request; a focus gain then starts
 * LockScreenService, and a transient loss during a call or ringing stops it. WeatherNewsService
 * shows a card on USER_PRESENT. Both draw overlay windows, inspected through the shadow window
 * manager. The overlay permission is granted before each test and withdrawn after it.
 * saveAddressWithWeather caches one Fahrenheit forecast, whose values the assertions show in
 * Celsius.
 */
package com.valmelin.weather.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.news.NewsPrefs;
import com.valmelin.weather.free.news.WeatherNewsService;
import com.valmelin.weather.free.service.LockScreenService;
import com.valmelin.weather.free.service.ServiceLockScreen;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The weather lock screen and today's weather news. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenNewsTest {

    /**
     * The Robolectric application; started and stopped services are read from its shadow.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants the overlay permission, which both the lock screen and the news need to add
        // windows.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        // Withdraws the permission, since the shadow setting would otherwise stay set after this
        // test.
        ShadowSettings.setCanDrawOverlays(false);
    }

    /** Screen broadcast, focus gained, the window, a ringing phone, then the setting off. */
    @Test
    public void lockScreenShowsWeatherAndGivesWay() {
        saveAddressWithWeather();
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // Creating ServiceLockScreen is what makes the screen broadcasts below lead to an audio
        // focus request.
        Robolectric.buildService(ServiceLockScreen.class).create();

        AudioManager.OnAudioFocusChangeListener focus = focusAfter(Intent.ACTION_SCREEN_OFF);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The gain starts LockScreenService; Robolectric only records the intent, so the test
        // builds the service itself from it.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LockScreenService.class.getName(), started.getComponent().getClassName());
        ServiceController<LockScreenService> lock = Robolectric.buildService(LockScreenService.class, started).create().startCommand(0, 1);
        View window = windows().get(0);
        assertEquals("Hanoi", text(window, R.id.tv_lock_address));
        // 68 °F cached becomes 20 °C, rounded.
        assertEquals("20°C", text(window, R.id.tv_lock_temperature));

        // A call after the gain that started the service still stops it.
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_IN_CALL);
        // In-call mode plus a transient loss stops the service; assertStopped waits up to 3 s in
        // case the stop is sent from another thread.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertStopped(LockScreenService.class, 3000);
        // A new screen broadcast registers a new listener, which is checked for ringing the same
        // way.
        focus = focusAfter(Intent.ACTION_SCREEN_ON);
        app.getSystemService(AudioManager.class).setMode(AudioManager.MODE_RINGTONE);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertStopped(LockScreenService.class, 3000);
        lock.destroy();
        // Destroying the service removes its window.
        assertTrue(windows().isEmpty());

        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, app);
        broadcast(Intent.ACTION_USER_PRESENT);
        // With the setting off, USER_PRESENT stops the service at once, so no wait is allowed.
        assertStopped(LockScreenService.class, 0);
    }

    /** The receiver starts nothing without addresses; the unlock button removes the window. */
    @Test
    public void lockScreenNeedsAddressesAndUnlocks() {
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        Robolectric.buildService(ServiceLockScreen.class).create();
        focusAfter(Intent.ACTION_SCREEN_OFF).onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // No saved address means the gain starts nothing.
        assertNull(shadowOf(app).getNextStartedService());

        saveAddressWithWeather();
        // Started directly, not through the receiver, to reach the unlock button.
        LockScreenService service = Robolectric.buildService(LockScreenService.class).create().startCommand(0, 1).get();
        windows().get(0).findViewById(R.id.btn_unlock).performClick();
        assertTrue(windows().isEmpty());
        // The unlock button both removes the window and stops the service itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    /** Without the permission the lock icon asks for it (1102) and saves nothing; so does the news. */
    @Test
    public void lockScreenWithoutPermissionAsksForIt() {
        // Overrides the permission granted in setUp.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.ll_lock_home).performClick();
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.getAction());
        // The lock icon's request code is 1102; the setting stays off until permission is given.
        assertEquals(1102, request.requestCode);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));

        // The news asks with its own code: granting it leaves the lock screen off.
        activity.findViewById(R.id.tg_daily_weather_news).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The news dialog's request; returning RESULT_OK to it must not turn on the lock screen.
        request = shadowOf(activity).getNextStartedActivityForResult();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertFalse(((CompoundButton) activity.findViewById(R.id.tg_lock_screen)).isChecked());
        // Drains every recorded start, so no ServiceLockScreen start may hide among them.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(ServiceLockScreen.class.getName(), started.getComponent().getClassName());
        }
    }

    /** After an unlock the card shows today's weather, once a day, and waits for a cache. */
    @Test
    public void newsShowsTodayOncePerDay() {
        // Enabling news starts WeatherNewsService straight away; the test then runs it from that
        // intent.
        NewsPrefs.setWeatherNewsEnabled(app, true);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(WeatherNewsService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(WeatherNewsService.class, started).create().startCommand(0, 1);

        // Nothing is cached yet: no card, and the day is not used up.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(windows().isEmpty());

        // With a cached forecast, the next unlock shows the card.
        saveAddressWithWeather();
        broadcast(Intent.ACTION_USER_PRESENT);
        View card = windows().get(0);
        assertEquals("Hanoi", text(card, R.id.tv_news_address));
        // 77 °F and 59 °F become 25 °C and 15 °C; the chance of rain 0.53 is shown as 53%.
        assertEquals("25°C / 15°C", text(card, R.id.tv_news_temp));
        assertEquals("Chance of rain: 53%", text(card, R.id.tv_news_rain));
        card.findViewById(R.id.btn_news_close).performClick();
        assertTrue(windows().isEmpty());

        // The card was already shown today, so this unlock adds no window.
        broadcast(Intent.ACTION_USER_PRESENT);
        assertTrue(windows().isEmpty());
    }

    /** News off stops the service, and the drawer's toggle follows the event. */
    @Test
    public void newsOffStopsServiceAndDrawerFollows() {
        // Enabled before the activity starts, so the drawer's toggle starts checked.
        NewsPrefs.setWeatherNewsEnabled(app, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CompoundButton toggle = activity.findViewById(R.id.tg_daily_weather_news);
        assertTrue(toggle.isChecked());

        NewsPrefs.setWeatherNewsEnabled(app, false);
        // Disabling from outside the drawer stops the service with no wait and unchecks the toggle
        // without a click.
        assertStopped(WeatherNewsService.class, 0);
        assertFalse(toggle.isChecked());
    }

    /**
     * Saves "Hanoi" and caches its forecast under getAddressId's key, so screens that look up the
     * saved address find it. The JSON holds only the fields the assertions read, in Fahrenheit.
     */
    private void saveAddressWithWeather() {
        Address address = new Address();
        address.setFormatted_address("Hanoi");
        address.setGeometry(new Geometry(new Location(21.03, 105.85)));
        Preference.saveAddress(app, address);
        WeatherEntity weather = new Gson().fromJson("{\"currently\":{\"temperature\":68,\"summary\":\"Clear\"},"
                + "\"daily\":{\"data\":[{\"summary\":\"Rain\",\"temperatureMax\":77,\"temperatureMin\":59,"
                + "\"precipProbability\":\"0.53\"}]}}", WeatherEntity.class);
        ApplicationModules.getInstance().saveWeatherData(app, ApplicationModules.getAddressId(address), weather);
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        idle();
    }

    /** Sends a screen broadcast and returns the audio focus listener the receiver registered. */
    private AudioManager.OnAudioFocusChangeListener focusAfter(String action) {
        broadcast(action);
        // Returns the listener of the latest focus request, so it must follow the broadcast that
        // made it.
        return shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
    }

    /** The next stopped service, waiting up to waitMs for one stopped from another thread. */
    private void assertStopped(Class<?> service, long waitMs) {
        // Polls every 50 ms until a stop is recorded or the deadline passes; with 0 it checks only
        // once.
        long end = System.currentTimeMillis() + waitMs;
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) == null && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and the check runs on what was found.
                break;
            }
        }
        // When no stop was recorded, stopped is null and the test fails with an exception here.
        assertEquals(service.getName(), stopped.getComponent().getClassName());
    }

    private List<View> windows() {
        // Robolectric's window manager shadow lists every view added as a window, so an empty list
        // means no overlay is shown.
        ShadowWindowManagerImpl windowManager = Shadow.extract(app.getSystemService(WindowManager.class));
        return windowManager.getViews();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
