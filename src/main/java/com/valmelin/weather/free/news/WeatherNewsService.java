/*
 * Registers an ACTION_USER_PRESENT receiver at creation, and on each unlock showTodayWeather
 * decides whether to show a one-day summary card as an overlay window. The card is shown only when
 * none is open, the news switch is on, overlays are allowed and the stored day key differs from
 * today. It is built from the first saved address's cached forecast. It stays until its close
 * button or onDestroy calls closeNews, and newsView is the shared state that both paths check.
 */
package com.valmelin.weather.free.news;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.DataDay;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.utils.LocaleContextHelper;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.List;

/**
 * Today's weather news: once a day, when the user unlocks the phone, shows a card over other apps
 * with today's weather for the first address. Unlocks reach only a receiver registered at runtime.
 */
public class WeatherNewsService extends Service {

    /**
     * Holds the formatted day of the last shown card; an equal value on unlock means today is
     * already done.
     */
    private static final String KEY_LAST_NEWS_DAY = "KEY_WEATHER_NEWS_LAST_DAY";

    /**
     * The card now attached to the WindowManager, or null; non-null blocks a second card and tells
     * closeNews what to remove.
     */
    private View newsView;

    /**
     * Created with the object, so the same instance is registered in onCreate and unregistered in
     * onDestroy.
     */
    private final BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showTodayWeather();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextHelper.wrap(newBase));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which registers
        // the receiver again through onCreate.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(unlockReceiver);
        // Also run here, so the overlay window is not left attached after the service is gone.
        closeNews();
        super.onDestroy();
    }

    private void showTodayWeather() {
        // A formatted day string, compared below with the stored one; each new day string allows
        // the card once more.
        String today = UtilsLib.getDateTime(System.currentTimeMillis(), "yyyyMMdd");
        if (newsView != null || !WeatherUtils.isWeatherNewsEnabled(this) || !WeatherUtils.canDrawOverlays(this)
                || today.equals(SharedPreference.getString(this, KEY_LAST_NEWS_DAY, ""))) {
            return;
        }
        List<Address> addresses = ApplicationModules.getAddressList(this);
        if (addresses.isEmpty()) return;
        // Only the first saved address is used, in whatever order getAddressList returns.
        Address address = addresses.get(0);
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
        // With nothing cached, nothing is shown and the next unlock tries again.
        if (weather == null || weather.getDaily() == null || weather.getDaily().getData() == null
                || weather.getDaily().getData().isEmpty()) {
            return;
        }
        // Index 0 of the cached daily list is shown as today's forecast.
        DataDay day = weather.getDaily().getData().get(0);

        // Inflated with a null parent because it is attached to the WindowManager, not to a view
        // hierarchy.
        View view = LayoutInflater.from(this).inflate(R.layout.layout_weather_news, null);
        ((TextView) view.findViewById(R.id.tv_news_address)).setText(address.getFormatted_address());
        ((TextView) view.findViewById(R.id.tv_news_summary)).setText(WeatherUtils.getLocalizedSummary(day.getSummary(), this));
        ((TextView) view.findViewById(R.id.tv_news_temp)).setText(WeatherUtils.formatTemperature(this, day.getTemperatureMax())
                + " / " + WeatherUtils.formatTemperature(this, day.getTemperatureMin()));
        ((TextView) view.findViewById(R.id.tv_news_rain)).setText(getString(R.string.lbl_rain_chance, WeatherUtils.rainPercent(day.getPrecipProbability())));
        // Closing removes the card but keeps the day key, so it does not return until the day
        // changes.
        view.findViewById(R.id.btn_news_close).setOnClickListener(v -> closeNews());

        // The card fills the width and wraps its height; FLAG_NOT_FOCUSABLE lets key input pass to
        // the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WeatherUtils.overlayWindowType(),
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.CENTER;
        ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, params);
        // Set only after addView, so closeNews never tries to remove a view that was never added.
        newsView = view;
        // Written last, so any early return above leaves today unmarked.
        SharedPreference.setString(this, KEY_LAST_NEWS_DAY, today);
    }

    private void closeNews() {
        // The null check makes a second call, such as the close button followed by onDestroy, do
        // nothing.
        if (newsView != null) {
            ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(newsView);
            newsView = null;
        }
    }
}
