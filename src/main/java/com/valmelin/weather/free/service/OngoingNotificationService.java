/*
 * Shows a persistent notification with the time, place, temperature and weather icon for the first
 * saved address, and refreshes it in a background job. `start` enqueues work, and `onHandleWork`
 * runs `loadWeather`. `loadWeather` shows any cached data at once, then either stops after a short
 * delay when the data is fresh or posts a network request. The shared `refreshing` flag ties the
 * parts together: `onHandleWork` waits until it turns false, `updateNotification` uses it to swap
 * the refresh button for its animation view, and every completion path clears it before redrawing.
 */
package com.valmelin.weather.free.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.activities.SettingActivity;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.network.RequestType;
import com.valmelin.weather.free.network.WeatherCallback;
import com.valmelin.weather.free.network.WeatherRequest;
import com.valmelin.weather.free.utils.LocaleContextHelper;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.Currently;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.receiver.ClockReceiver;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class OngoingNotificationService extends JobIntentService implements Response.ErrorListener, WeatherCallback {
    /**
     * Volatile because handler callbacks write it while the job's worker thread reads it in the
     * `onHandleWork` wait loop.
     */
    private volatile boolean refreshing = false;

    private String addressName;
    private Address address = new Address();
    /**
     * `Handler()` binds to the looper of the thread that constructs the service, so posted tasks
     * run there and not on the worker thread that runs `onHandleWork`.
     */
    private Handler handler = new Handler();
    private WeatherEntity weatherData;

    public static void start(Context context, Intent intent) {
        // `JobIntentService` needs one fixed job id per service class; 121 is this service's id.
        enqueueWork(context, OngoingNotificationService.class, 121, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.loge("");

    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Returning from `onHandleWork` ends this work item, so the loop below keeps it open until
        // a callback clears `refreshing`. If `loadWeather` returns before setting the flag (no
        // address or no location), the loop exits at once.
        loadWeather();
        // Keep the work alive until the refresh has finished
        while (refreshing) {

        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context makes resources resolve in the locale the wrapper picks.
        super.attachBaseContext(LocaleContextHelper.wrap(base));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.loge("OngoingNotificationService onDestroy");
    }

    /**
     * Uses only the first stored address. With no address it cancels notification 1122, the same
     * id `updateNotification` posts under. Cached data is drawn first. For example, data saved 10
     * minutes ago (600000 ms < 900000 ms) is only shown, and the job stops 1.5 s later; data 20
     * minutes old is shown and then refetched.
     */
    public void loadWeather() {
        try {
            // Resetting the field makes a null or empty list cancel the notification instead of
            // reusing an address from an earlier run.
            address = null;
            List<Address> addressList = ApplicationModules.getAddressList(this);
            if (addressList != null && !addressList.isEmpty()) {
                address = addressList.get(0);
            }
            if (address == null) {
                NotificationManagerCompat.from(this).cancel(1122);
                return;
            }
            if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                addressName = address.getFormatted_address();
                double lat = address.getGeometry().getLocation().getLat();
                double lon = address.getGeometry().getLocation().getLng();

                weatherData = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.getAddressId(address));
                // Set before the first `updateNotification` so the cached view is drawn with the
                // refresh animation visible.
                refreshing = true;

                if (weatherData != null) {
                    updateNotification();
                    long dif = System.currentTimeMillis() - weatherData.getUpdatedTime();
                    if (dif < (60 * 15 * 1000)) {
                        //Data updated less than 15 minutes ago, no refresh needed
                        DebugLog.loge("\nUse data in DB" + " - Data updated: " + UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                        // The delay lets the animated view show briefly before `stopAfterTimeout`
                        // clears the flag, redraws with the plain button and stops the service.
                        handler.postDelayed(() -> stopAfterTimeout(), 1500);
                        return;
                    }
                } else
                    updateNotification();
                // The result arrives through `onWeatherResult`, `onErrorResponse` or
                // `onWeatherError`, each of which clears `refreshing`.
                handler.post(() -> requestWeather(lat, lon));


            }
        } catch (Exception e) {
            e.printStackTrace();
            // Clearing the flag here releases the wait loop in `onHandleWork` when anything above
            // throws.
            refreshing = false;
            updateNotification();
            stopSelf();
        }
    }

    private void stopAfterTimeout(){
        refreshing = false;
        updateNotification();
        stopSelf();
    }

    private void requestWeather(double lat, double lon) {
        // The `NOTIFI_TEMP_WEATHER` type matters because `onWeatherResult` ignores responses of
        // any other type.
        WeatherRequest weatherRequest = new WeatherRequest(RequestType.NOTIFI_TEMP_WEATHER, this);
        weatherRequest.fetchWeather(lat, lon, -1);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {

        if (!WeatherUtils.isOngoingNotificationEnabled(this)) {
            //Notifications hidden
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }

        // The wrapped context is used only to localise the weather summary text.
        Context baseContext = LocaleContextHelper.wrap(this);

        Notification.Builder notificationBuilder = new Notification.Builder(this);
        RemoteViews notificationSmallView = new RemoteViews(getPackageName(), R.layout.layout_custom_notification);
        String timeNoti = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        notificationSmallView.setTextViewText(R.id.tv_time_system, is12HourFormat() ? UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a") : timeNoti);
        notificationSmallView.setTextViewText(R.id.tv_address_name, addressName);
        if (weatherData != null) {
            Currently currently = weatherData.getCurrently();
            String temp;
            int tempNotification;
            // The preference is stored as a string. `parseBoolean` gives false for null or
            // anything but "true", so Celsius is the default.
            boolean fahrenheitTemperatureSetting = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            if (fahrenheitTemperatureSetting) {
                // The stored temperature is treated as Fahrenheit; the Celsius branch converts it.
                // The rounded value doubles as the small-icon level, so 72 °F selects level 72.
                tempNotification = (int) Math.round(currently.getTemperature());
                //temp: 5°F (Mostly Cloudy)
                temp = tempNotification + "°F (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), baseContext) + ")";
                //Negative temperatures are mapped to a separate icon level range
                if (-130 <= tempNotification && tempNotification <= -1)
                    tempNotification = (140 - tempNotification); //e.g. -60 -> 200
            } else {
                // Example: 41 °F converts to 5 °C, giving level 5. A value of -5 °C is moved to
                // level 65 so negatives don't collide with positives.
                tempNotification = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
                //temp: 5°C (Mostly Cloudy)
                temp = tempNotification + "°C (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), baseContext) + ")";
                //Negative temperatures are mapped to a separate icon level range
                if (-60 <= tempNotification && tempNotification <= -1)
                    tempNotification = (60 - tempNotification); //e.g. -60 -> 120
            }

            //Hien thi temp
            if (fahrenheitTemperatureSetting)
                notificationBuilder.setSmallIcon(R.drawable.temp_image_f, tempNotification);
            else
                notificationBuilder.setSmallIcon(R.drawable.temp_image_c, tempNotification);

            // The large icon is chosen from both the summary and the icon code of the current
            // conditions.
            int resId = WeatherUtils.getWeatherIconRes(currently.getSummary(), currently.getIcon(), false);
            notificationSmallView.setTextViewText(R.id.tv_temperature, temp);
            notificationSmallView.setImageViewResource(R.id.iv_large_weather, resId);

        } else {
            // Without data, a "--" placeholder and the cloudy icon are shown, so the notification
            // still appears while the first fetch runs.
            notificationSmallView.setTextViewText(R.id.tv_temperature, "--");
            notificationSmallView.setImageViewResource(R.id.iv_large_weather, R.drawable.ic_cloudy_min);
            notificationBuilder.setSmallIcon(R.drawable.ic_cloudy_min);
        }

        Intent setIntent = new Intent(this, SettingActivity.class);
        setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, PendingIntent.FLAG_UPDATE_CURRENT, setIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        //Nút kích hoạt lấy thời tiết
        Intent intentRefresh = new Intent(this, ClockReceiver.class);
        // Tapping the refresh view broadcasts this action to `ClockReceiver`.
        intentRefresh.setAction("REFRESH_ONGOING_NOTIFICATION");
        PendingIntent pendingIntentRefresh = PendingIntent.getBroadcast(this, PendingIntent.FLAG_UPDATE_CURRENT,
                intentRefresh, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationSmallView.setOnClickPendingIntent(R.id.iv_refresh_notification, pendingIntentRefresh);



        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContent(notificationSmallView);
        notificationBuilder.setOngoing(true);


        // This toggle is the only visible sign of an ongoing refresh. It is read at build time, so
        // each change of `refreshing` needs another `updateNotification`.
        if(refreshing){
            notificationSmallView.setViewVisibility(R.id.iv_refresh_notification, View.INVISIBLE);
            notificationSmallView.setViewVisibility(R.id.iv_refresh_notification_animation, View.VISIBLE);
        }else {
            notificationSmallView.setViewVisibility(R.id.iv_refresh_notification, View.VISIBLE);
            notificationSmallView.setViewVisibility(R.id.iv_refresh_notification_animation, View.INVISIBLE);
        }


        NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        assert mNotificationManager != null;

        // From API 26 a notification needs a channel to be shown; creating a channel with an
        // existing id again does not add a second one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "weather_ongoing_notification";
            CharSequence channelName = getString(R.string.txt_notification);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationBuilder.setChannelId(channelId);
            mNotificationManager.createNotificationChannel(notificationChannel);
        }

        Notification notification = notificationBuilder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;

        // Posting with the same id 1122 replaces the previous notification instead of adding
        // another.
        mNotificationManager.notify(1122, notification);


    }

    public boolean is12HourFormat() {
        String stringKey = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this);
        return Boolean.parseBoolean(stringKey);
    }

    @Override
    public void onWeatherResult(RequestType requestType, String result, String url) {
        // Cleared before the redraw so the plain refresh button returns.
        refreshing = false;
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            weatherData = WeatherUtils.parseWeatherEntity(result);
            // Redraws even when parsing gave null, which falls back to the "--" placeholder.
            updateNotification();
            if (weatherData != null) {
                // The timestamp is what the next `loadWeather` compares against its 15-minute
                // window.
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null){
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance().saveWeatherData(this, ApplicationModules.getAddressId(address), weatherData);
                }
            }

        }
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // After one second the flag is cleared and the notification redrawn, which also ends the
        // wait in `onHandleWork`.
        handler.postDelayed(() -> resetAfterNetworkError(), 1000);
    }

    private void resetAfterNetworkError(){
        refreshing = false;
        updateNotification();
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
        // Same delayed reset as for Volley errors, for errors reported by the weather callback.
        handler.postDelayed(() -> resetAfterError(), 1000);
    }

    private void resetAfterError(){
        refreshing = false;
        updateNotification();
    }
}
