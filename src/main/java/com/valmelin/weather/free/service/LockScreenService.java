/*
 * Each start command first promotes the service to the foreground on API 26 and later. It then
 * either stops itself when there is no saved address or the lock screen is off, or makes sure one
 * full-screen overlay exists and refreshes it. The overlay is created once and reused, so repeated
 * starts only rewrite the time, the date, the address and the cached current weather of the first
 * address. unlock and onDestroy both go through removeLockView, which detaches the window and
 * clears lockView.
 */
package com.valmelin.weather.free.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.utils.LocaleContextHelper;
import com.valmelin.weather.free.utils.WeatherUtils;

import java.util.Date;
import java.util.List;

/**
 * The weather lock screen: a window over all others with the time, the date and the first
 * address's cached weather, until its unlock button removes it and stops the service.
 */
public class LockScreenService extends Service {

    /**
     * A fixed id, so startForeground on every start replaces the same notification instead of
     * adding another.
     */
    private static final int NOTIFICATION_ID = 1103;
    private static final String CHANNEL_ID = "lock_screen";

    private View lockView;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextHelper.wrap(newBase));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // LockScreenReceiver starts it with startForegroundService from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Creating a channel that already exists changes nothing; IMPORTANCE_MIN keeps the
            // required notification low-key.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.lbl_lock_screen), NotificationManager.IMPORTANCE_MIN));
            // This comes before any stopSelf below, because a service started with
            // startForegroundService must call startForeground or the system treats it as an
            // error.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_lock_home)
                    .setContentTitle(getString(R.string.lbl_lock_screen)).build());
        }
        List<Address> addresses = ApplicationModules.getAddressList(this);
        // Checked on every start, so turning the setting off or removing all addresses takes
        // effect at the next start, and onDestroy then removes any window left over.
        if (addresses.isEmpty() || !WeatherUtils.shouldShowLockScreen(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Guards against a repeated start adding a second window; the existing one is reused.
        if (lockView == null) {
            lockView = LayoutInflater.from(this).inflate(R.layout.layout_lock_screen, null);
            lockView.findViewById(R.id.btn_unlock).setOnClickListener(v -> unlock());
            // MATCH_PARENT in both directions with FLAG_FULLSCREEN covers the whole screen, and
            // FLAG_SHOW_WHEN_LOCKED asks for it over the keyguard. Without FLAG_NOT_FOCUSABLE this
            // window takes focus and key input.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT, WeatherUtils.overlayWindowType(),
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
            ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(lockView, params);
        }
        // Runs on every start, even when the window already existed, so the clock text is only as
        // fresh as the last start.
        showWeather(addresses.get(0));
        return START_NOT_STICKY;
    }

    private void showWeather(Address address) {
        // One Date feeds both the time and the date (full weekday, day number, full month name),
        // so the two cannot fall on either side of a minute change.
        Date now = new Date();
        ((TextView) lockView.findViewById(R.id.tv_lock_time)).setText(DateFormat.getTimeFormat(this).format(now));
        ((TextView) lockView.findViewById(R.id.tv_lock_date)).setText(DateFormat.format("EEEE, d MMMM", now));
        ((TextView) lockView.findViewById(R.id.tv_lock_address)).setText(address.getFormatted_address());
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
        // With no cached entry or no current block, the temperature and summary are blanked rather
        // than left over from an earlier start.
        boolean hasWeather = weather != null && weather.getCurrently() != null;
        ((TextView) lockView.findViewById(R.id.tv_lock_temperature)).setText(hasWeather
                ? WeatherUtils.formatTemperature(this, weather.getCurrently().getTemperature()) : "");
        ((TextView) lockView.findViewById(R.id.tv_lock_summary)).setText(hasWeather
                ? WeatherUtils.getLocalizedSummary(weather.getCurrently().getSummary(), this) : "");
    }

    /**
     * Called from the button; the window is removed first, so it is gone before the service stops.
     */
    private void unlock() {
        removeLockView();
        stopSelf();
    }

    private void removeLockView() {
        if (lockView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(lockView);
            // Clearing the field turns the removeLockView call that onDestroy makes after unlock
            // into a no-op.
            lockView = null;
        }
    }

    @Override
    public void onDestroy() {
        // Covers stops that bypass unlock, such as stopSelf for a disabled lock screen or the
        // system stopping the service.
        removeLockView();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
