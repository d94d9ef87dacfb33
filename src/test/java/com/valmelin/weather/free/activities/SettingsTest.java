/*
 * Drives the first-run SettingActivity under Robolectric by flipping its switches and pressing
 * done, then reads back preferences, scheduled jobs and started intents to check what the screen
 * saved and where it went. The first test relaunches the screen once the first-run flags are set,
 * to show that it forwards to MainActivity without inflating its layout. The overlay test depends
 * on the global ShadowSettings permission being flipped between the click and the delivered
 * result. The other tests call WeatherUtils and AutoStartHelper directly, and the auto-start test
 * depends on its call order because opening the settings clears the warning icon.
 */
package com.valmelin.weather.free.activities;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.CompoundButton;

import com.evernote.android.job.JobManager;
import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.service.ServiceLockScreen;
import com.valmelin.weather.free.utils.AutoStartHelper;
import com.valmelin.weather.free.utils.WeatherUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowSettings.setCanDrawOverlays;

/** The first-run settings screen (the launcher), the language for a country and the auto-start hint. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Goes through CompoundButton so any switch subclass works, and setChecked fires the switch's
     * change listener just as a user toggle would.
     */
    private static void check(SettingActivity activity, int id, boolean on) {
        ((CompoundButton) activity.findViewById(id)).setChecked(on);
    }

    /**
     * Reads the Settings object the screen stores under KEY_SETTINGS, spelled out in full because
     * android.provider.Settings is imported too. It is null until the screen has saved, which the
     * overlay test relies on.
     */
    private com.valmelin.weather.free.models.Settings savedSettings() {
        return (com.valmelin.weather.free.models.Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS",
                com.valmelin.weather.free.models.Settings.class, app);
    }

    @Test
    public void firstStartSavesChoicesThenLaterStartsForwardWithTheWidgetAddress() {
        // setup() runs the whole launch lifecycle up to visible, so the layout is inflated and the
        // clicks below reach live views.
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        check(activity, R.id.sw_ongoing_notification, false);
        check(activity, R.id.sw_fahrenheit, true);
        activity.findViewById(R.id.btn_done).performClick();

        // The daily notification switch is left at its default here, yet it is stored as the
        // string "true", so that default must be on.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertFalse(WeatherUtils.isOngoingNotificationEnabled(app));
        assertTrue(WeatherUtils.isFahrenheit(app));
        // These two flags are what make the second launch below skip the layout and forward
        // straight on.
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", app));
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_REMEMBER", app));
        assertTrue(savedSettings().isDailyNotification);
        assertFalse(savedSettings().isOngoingNotification);
        // A pending request under this tag shows that daily notification turned on from the
        // first-run screen also books its job.
        assertFalse(JobManager.instance().getAllJobRequestsForTag("DailyNotificationJob_1").isEmpty());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        Intent fromWidget = new Intent(app, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Paris, France");
        // Only create() runs, so the forward must happen inside onCreate; the null done button
        // shows the layout was never set.
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, fromWidget).create().get();
        assertNull(again.findViewById(R.id.btn_done));
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Paris, France", main.getStringExtra("KEY_LOCATION_WIDGET"));
        // The test intent never sets KEY_HAS_WIDGET, so a true value here means the screen adds it
        // when it forwards a widget address.
        assertTrue(main.getBooleanExtra("KEY_HAS_WIDGET", false));
    }

    @Test
    public void lockScreenWaitsForTheOverlayPermission() {
        // With overlay drawing denied, done must open the system overlay settings instead of
        // saving.
        setCanDrawOverlays(false);
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        check(activity, R.id.sw_lock_screen, true);
        activity.findViewById(R.id.btn_done).performClick();
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        // Nothing is saved while the permission answer is still pending.
        assertNull(savedSettings());

        setCanDrawOverlays(true);
        // The result code is 0 (RESULT_CANCELED), yet the lock screen turns on, so the screen
        // checks the permission itself rather than relying on the code.
        shadowOf(activity).receiveResult(request, 0, null);
        assertTrue(PreferenceHelper.isLockScreenEnable(app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // An unlock broadcast with this action has to go out alongside the service start.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.valmelin.weather.free.weather.unlock".equals(i.getAction())));
    }

    @Test
    public void languageForCountry() {
        // A known country maps to a regional tag, and the unknown code "zz" falls back to plain
        // "en".
        assertEquals("pt-BR", WeatherUtils.getLanguageForCountry(app, "br"));
        assertEquals("en", WeatherUtils.getLanguageForCountry(app, "zz"));
    }

    @Test
    public void autoStartHintOnlyOnKnownMakersAndIconUntilOpened() {
        // The hint is not offered on a maker outside the handled set.
        ShadowBuild.setManufacturer("samsung");
        assertFalse(AutoStartHelper.shouldShowEnableAutoStart(app));

        ShadowBuild.setManufacturer("Xiaomi");
        // On a handled maker the warning icon shows until the auto-start settings have been opened
        // once.
        assertTrue(AutoStartHelper.shouldShowWarningIcon(app));
        boolean[] told = {false};
        // The listener passed in is the only way the test can see that the user was told, so
        // told[0] records the call.
        AutoStartHelper.openAutoStartSettings(app, (dialog, which) -> told[0] = true);
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertTrue(told[0]);
        // After opening, the icon is cleared while the enable hint remains, so the two are tracked
        // separately.
        assertFalse(AutoStartHelper.shouldShowWarningIcon(app));
        assertTrue(AutoStartHelper.shouldShowEnableAutoStart(app));
    }
}
