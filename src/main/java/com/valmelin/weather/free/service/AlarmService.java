/*
 * Shows a once-per-day weather notification when a scheduled alarm fires, on the IntentService
 * worker thread. onHandleIntent accepts the intent only in the first five minutes of the hour it
 * carries and only once per day and hour; loadWeather then picks the address, posts saved weather
 * at once and, when that data is missing or at least 15 minutes old, posts a network request to
 * the handler and blocks on a latch. The result or error callback counts the latch down; the
 * result callback parses, posts and saves fresh data. weatherData, address and formattedAddress
 * carry state into the notification builder.
 */
package com.valmelin.weather.free.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.Currently;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.network.RequestType;
import com.valmelin.weather.free.network.WeatherCallback;
import com.valmelin.weather.free.network.WeatherRequest;
import com.valmelin.weather.free.utils.LocaleContextHelper;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.concurrent.CountDownLatch;

public class AlarmService extends IntentService implements Response.ErrorListener, WeatherCallback {

    /**
     * Channel id and importance used for the daily notification on Android 8.0 and later.
     */
    private static String notificationChannelId = "weather_daily_notification";
    private static int notificationImportance = NotificationManager.IMPORTANCE_HIGH;
    private WeatherEntity weatherData;
    private String formattedAddress;
    private String dailyFlag;
    private Address address = new Address();
    /**
     * Created with the service, so it posts to the looper of the thread that built it, the main
     * thread for a service, not the worker.
     */
    private Handler handler = new Handler();
    /**
     * Counted down by the answer or the error of the fetch that the work waits for.
     */
    private CountDownLatch fetched;

    public AlarmService() {
        super("AlarmService");

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextHelper.wrap(newBase));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY"); //get the hour the alarm was fired

            // The current time is formatted with the patterns HH and mm and parsed, so "08"
            // becomes 8.
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));

            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);

            // Flag so the notification is shown only once per day and hour
            dailyFlag = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;
            // A five-minute window: with hour 8, a run at 8:04 passes, while 8:06 or 9:02 does
            // nothing.
            if (hour == currentHour && currentMinutes <= 5) {
                if (!SharedPreference.getString(this, "com.valmelin.weather.free.DAILY_NOTIFICATION_FLAG", "").
                        equals(dailyFlag)) {

                    // The flag is written before loading, so a run whose weather load fails still
                    // counts as done for that hour.
                    SharedPreference.setString(this, "com.valmelin.weather.free.DAILY_NOTIFICATION_FLAG", dailyFlag);
                    loadWeather();
                }
            }

        }
    }


    /**
     * Builds and posts notification 1100 from weatherData and formattedAddress; with no data it
     * posts nothing. Tapping opens MainActivity in a new task, clearing activities above it.
     */
    private void showWeatherNotification() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weatherData != null) {
            Currently currently = weatherData.getCurrently();
            // Text defaults to rounded Celsius plus the localized summary, e.g. 21.5 rounds to 22;
            // it becomes rounded Fahrenheit only when the stored string is "true" in any case,
            // since any other value or null parses as false.
            double celsius = WeatherUtils.fahrenheitToCelsius(currently.getTemperature());
            String text = Math.round(celsius) + "°C (" +
                    WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";

            boolean isFormatFahrenheits = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            if (isFormatFahrenheits) {
                text = Math.round(currently.getTemperature()) + "°F (" +
                        WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            }

            int weatherIconId = WeatherUtils.getWeatherIconRes(currently.getSummary(), currently.getIcon(), true);


            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 for this
            // activity intent before making a new one.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentIntent(pIntent)
                    .setContentTitle(formattedAddress)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(weatherIconId);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel(notificationChannelId,
                        getString(R.string.txt_notification), notificationImportance);
                mBuilder.setChannelId(notificationChannelId);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            Notification notification = mBuilder.build();
            // Assigning replaces any flags the builder set with auto-cancel alone, so a tap
            // dismisses it; the fixed id 1100 means each post replaces the previous one.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(1100, notification);
        }
    }


    /**
     * Chooses the saved current-location address when that preference is on, else the first saved
     * address; with neither, notification 1100 is cancelled. An address without geometry or
     * location does nothing further.
     */
    private void loadWeather() {
        boolean isCurrentLocation =
                PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        // Cleared so an earlier run's address is not reused when no address is found now.
        address = null;

        if (isCurrentLocation)
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        else if (Preference.getAddressList(this) != null
                && Preference.getAddressList(this).size() != 0)
            address = Preference.getAddressList(this).get(0);

        if (address == null) {
            //hide notification
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            weatherData = ApplicationModules.getInstance().getWeatherData(this,
                    ApplicationModules.getAddressId(address));

            // Saved data is posted at once, before any refresh, so something shows even offline.
            showWeatherNotification();

            // 900000 ms is 15 minutes: data updated 10 minutes ago is reused, data 20 minutes old
            // is fetched again.
            if (weatherData == null || System.currentTimeMillis() - weatherData.getUpdatedTime() >=
                    900000L) {
                if (!WeatherUtils.isNetworkAvailable(this)) {
                    // Offline, the saved-data notification from above stays as it is.
                    return;
                }
                // The result callback shows the notification again with fresh data, replacing the
                // stored-data one. The work waits for the answer, so the service does not end
                // first.
                fetched = new CountDownLatch(1);
                handler.post(() -> requestWeather(latitude, longitude));
                awaitFetch();
            } else {
                String updateTime = UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss");
                DebugLog.loge("\nUse data in DB - Data updated: " + updateTime);
            }
        }
    }

    /**
     * Blocks the worker thread until the latch is counted down; an interrupt is only logged and
     * lets the work end.
     */
    private void awaitFetch() {
        try {
            fetched.await();
        } catch (InterruptedException e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Request weather api
     */
    private void requestWeather(double latitude, double longitude) {
        // This service is given to the request to receive its answer.
        WeatherRequest weatherRequest = new WeatherRequest(RequestType.NOTIFI_WEATHER, this);
        weatherRequest.fetchWeather(latitude, longitude, 0L);
    }


    @Override
    public void onWeatherResult(RequestType requestType, String response, String url) {
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // Posted even if parsing gives null, in which case nothing appears; the fresh time
            // stamp and address id then make it the saved copy.
            weatherData = WeatherUtils.parseWeatherEntity(response);
            showWeatherNotification();
            if (weatherData != null) {
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance().saveWeatherData(this,
                            ApplicationModules.getAddressId(address), weatherData);

                }
            }
            // Released after posting and saving, so the worker does not finish before the fresh
            // notification is up.
            fetched.countDown();
        }
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A network error from the request also releases the waiting worker, leaving the
        // saved-data notification.
        fetched.countDown();
    }
}
