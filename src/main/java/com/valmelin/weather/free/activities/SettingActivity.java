/*
 * First-run settings screen and router into MainActivity. A stored Settings object marks setup as
 * done and sends every later start straight on. Otherwise eight switches are preset; Done saves
 * each switch under its key, stores the Settings object, starts the daily and ongoing
 * notifications and the lock-screen service as chosen, then opens MainActivity. When the lock
 * screen is on but overlay drawing is not allowed, the overlay settings page opens first and
 * saving waits for its result.
 */
package com.valmelin.weather.free.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.CompoundButton;

import com.utility.RuntimePermissions;
import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.base.BaseActivity;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.Settings;
import com.valmelin.weather.free.service.ServiceLockScreen;
import com.valmelin.weather.free.utils.NotificationHelper;
import com.valmelin.weather.free.utils.WeatherUtils;

/**
 * The launcher. On the first start it asks for the settings, saves them, starts what was switched
 * on and opens MainActivity; later starts (and taps on widgets and the ongoing notification) go
 * straight to MainActivity, with a widget's address as KEY_LOCATION_WIDGET.
 */
public class SettingActivity extends BaseActivity {
    /**
     * Parallel to KEYS and to the defaults array in onCreate: index i in each must refer to the
     * same setting.
     */
    private static final int[] SWITCH_IDS = {R.id.sw_current_location, R.id.sw_daily_notification,
            R.id.sw_ongoing_notification, R.id.sw_lock_screen, R.id.sw_fahrenheit, R.id.sw_weather_alert,
            R.id.sw_widget_auto_update, R.id.sw_full_address};
    private static final String[] KEYS = {"KEY_CURRENT_LOCATION", "KEY_DAILY_NOTIFICATION",
            "KEY_NOTIFICATION_ONGOING", "KEY_LOCK_SCREEN", "KEY_FAHRENHEIT_TEMPERATURE", "KEY_WEATHER_ALERT",
            "KEY_WIDGET_AUTO_UPDATE", "KEY_SHOW_FULL_ADDRESS"};
    /**
     * Index of the lock-screen switch in both arrays; its saved value comes from the overlay
     * outcome, not directly from the switch.
     */
    private static final int LOCK = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any stored Settings means setup is done, so this screen sets no layout and only
        // forwards.
        if (PreferenceHelper.getObjectSPR("KEY_SETTINGS", Settings.class, this) != null) {
            openMain();
            return;
        }
        setContentView(R.layout.activity_setting);
        // Current location and both notifications start on, lock screen and Fahrenheit start off,
        // and the last three follow what WeatherUtils reports.
        boolean[] defaults = {true, true, true, false, false, WeatherUtils.isWeatherAlertEnabled(this),
                WeatherUtils.isWidgetAutoUpdateEnabled(this), WeatherUtils.isFullAddressEnabled(this)};
        for (int i = 0; i < SWITCH_IDS.length; i++) {
            this.<CompoundButton>findViewById(SWITCH_IDS[i]).setChecked(defaults[i]);
        }
        findViewById(R.id.btn_done).setOnClickListener(v -> onDone());
    }

    private boolean isOn(int index) {
        return this.<CompoundButton>findViewById(SWITCH_IDS[index]).isChecked();
    }

    private void onDone() {
        // The lock screen needs the overlay permission; its result comes back to onActivityResult.
        if (isOn(LOCK) && !WeatherUtils.canDrawOverlays(this)) {
            // Nothing is saved yet; saving happens in onActivityResult only if the result comes
            // back with REQUEST_OVERLAY_LOCK_SCREEN.
            WeatherUtils.requestOverlayPermission(this);
            return;
        }
        saveAndStart(isOn(LOCK));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RuntimePermissions.REQUEST_OVERLAY_LOCK_SCREEN) {
            // The permission is checked again rather than read from resultCode; if it is still
            // missing, the lock screen is saved as off even though its switch is on.
            saveAndStart(WeatherUtils.canDrawOverlays(this));
        }
    }

    private void saveAndStart(boolean lockScreen) {
        // Read before the loop overwrites it, so a change in the lock-screen setting can be
        // detected below.
        boolean lockBefore = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        for (int i = 0; i < KEYS.length; i++) {
            PreferenceHelper.saveBooleanSPR(KEYS[i], i == LOCK ? lockScreen : isOn(i), this);
        }
        Settings settings = new Settings();
        // Indexes 1 and 2 are the daily and ongoing notification switches.
        settings.isDailyNotification = isOn(1);
        settings.isOngoingNotification = isOn(2);
        settings.isLockScreen = lockScreen;
        PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", this);
        PreferenceHelper.saveBooleanSPR("KEY_REMEMBER", true, this);
        PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, this);

        if (settings.isDailyNotification) NotificationHelper.scheduleDailyNotification(this);
        if (settings.isOngoingNotification) NotificationHelper.showOngoingNotification(this);
        if (lockScreen) startService(new Intent(this, ServiceLockScreen.class));
        // Sent only when the lock-screen setting differs from the value stored before this save.
        if (lockScreen != lockBefore) sendBroadcast(new Intent("com.valmelin.weather.free.weather.unlock"));
        openMain();
    }

    private void openMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // A widget's address is passed on, and KEY_HAS_WIDGET is set to true whenever that address
        // is present.
        String widgetAddress = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        if (widgetAddress != null) {
            intent.putExtra("KEY_LOCATION_WIDGET", widgetAddress);
            intent.putExtra("KEY_HAS_WIDGET", true);
        }
        startActivity(intent);
        // Finishing removes this screen, so back from MainActivity does not return here.
        finish();
    }
}
