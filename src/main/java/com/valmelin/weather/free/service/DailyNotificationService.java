/*
 * Builds the daily weather notification as a JobIntentService job, with the same steps as the
 * alarm-driven service. onHandleWork runs only within five minutes after the hour carried by the
 * work and only once per day and hour, through a preference flag whose key AlarmService also uses,
 * so for a given hour whichever of the two runs first posts and the other skips. loadWeather then
 * posts saved weather at once and, when it is absent or 15 minutes old, hands a request to the
 * handler and blocks until a callback releases the latch, so the job stays alive until fresh data
 * is shown and saved.
 */
package com.valmelin.weather.free.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.JobIntentService;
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
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DailyNotificationService extends JobIntentService implements Response.ErrorListener, WeatherCallback {

    private WeatherEntity weatherData;
    private String formattedAddress;
    private String dailyFlag;

    private Address address = new Address();
    /**
     * Bound to the thread that created the service, the main thread, so requestWeather runs there
     * while onHandleWork blocks on its own thread.
     */
    private Handler handler = new Handler();
    /**
     * Counted down by the answer or the error of the fetch that the work waits for.
     */
    private CountDownLatch fetched;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleContextHelper.wrap(newBase));
    }

    @Override
    protected void onHandleWork(Intent intent) {
        DebugLog.loge("");
        // Work without the HOUR_OF_DAY extra is ignored.
        if (intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY"); //get the hour the alarm was fired


            // Both values are parsed from formatted text, e.g. a time of 7:03 gives 7 and 3.
            int currentHour = Integer.parseInt(formatTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(formatTime(System.currentTimeMillis(), "mm"));


            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);
            dailyFlag = formatTime(System.currentTimeMillis(), "dd/MM/yyyy") + " " + hour;
            // With hour 7, runs from 7:00 to 7:05 go on; 7:06 or 8:00 stop here.
            if (hour == currentHour && currentMinutes <= 5) {
                if (!SharedPreference.getString(this, "com.valmelin.weather.free.DAILY_NOTIFICATION_FLAG", "").equals(dailyFlag)) {
                    // Stored before loading, so the hour is marked done even if no address or
                    // network is found.
                    SharedPreference.setString(this, "com.valmelin.weather.free.DAILY_NOTIFICATION_FLAG", dailyFlag);
                    loadWeather();
                }
            }

        }
    }

    /**
     * Prints the instant with a Joda pattern in the default time zone; "HH" gives a two-digit
     * 24-hour value such as "07".
     */
    private String formatTime(long millis, String format) {
        DateTimeFormatter dtf = DateTimeFormat.forPattern(format);
        dtf.withLocale(Locale.ENGLISH);
        return dtf.print(millis);
    }


    /**
     * Posts notification 1100 only when weatherData is set; formattedAddress becomes the title,
     * temperature and summary the text.
     */
    private void showWeatherNotification() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weatherData != null) {
            Currently currently = weatherData.getCurrently();
            double celsius = WeatherUtils.fahrenheitToCelsius(currently.getTemperature());
            // Celsius text first, e.g. 21.5 rounds to 22; replaced by rounded Fahrenheit only if
            // the stored string equals "true" ignoring case.
            String text = Math.round(celsius) + "°C (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            boolean isFormatFahrenheits = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            if (isFormatFahrenheits) {
                text = Math.round(currently.getTemperature()) + "°F (" +
                        WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";
            }

            int weatherIconId = WeatherUtils.getWeatherIconRes(currently.getSummary(), currently.getIcon(), true);

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier tap action, so the
            // newest notification's intent is the live one.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setContentIntent(pIntent)
                    .setContentTitle(formattedAddress)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(weatherIconId);


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel mChannel = new NotificationChannel("weather_daily_notification",
                        getString(R.string.txt_notification), NotificationManager.IMPORTANCE_HIGH);
                mBuilder.setChannelId("weather_daily_notification");
                assert mNotificationManager != null;
                mNotificationManager.createNotificationChannel(mChannel);
            }

            Notification notification = mBuilder.build();
            // Setting flags this way keeps only auto-cancel, so tapping removes the notification;
            // the fixed id replaces any earlier daily notification.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            assert mNotificationManager != null;
            mNotificationManager.notify(1100, notification);
        }
    }


    /**
     * Address source: the saved current-location object when that setting is on, else the head of
     * the saved list; no address cancels notification 1100, and an address with no coordinates
     * ends the work silently.
     */
    private void loadWeather() {
        boolean isCurrentLocation = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else if (Preference.getAddressList(this) != null
                && Preference.getAddressList(this).size() != 0) {
            address = Preference.getAddressList(this).get(0);
        }

        if (address == null) {
            //hide notification
            NotificationManagerCompat.from(this).cancel(1100);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            weatherData = ApplicationModules.getInstance().getWeatherData(this, ApplicationModules.
                    getAddressId(address));

            // Saved data, when present, is posted before any refresh.
            showWeatherNotification();

            // Refresh when there is no saved data or it is 15 minutes (900000 ms) old or more;
            // data 14 minutes old is still used.
            if (weatherData == null || System.currentTimeMillis() - weatherData.getUpdatedTime() >= 900000L) {
                // Without a network the work ends with the saved-data notification, if any.
                if (WeatherUtils.isNetworkAvailable(this)) {
                    // The work waits for the answer, so the job does not end before the
                    // notification is updated.
                    fetched = new CountDownLatch(1);
                    handler.post(() -> requestWeather(latitude, longitude));
                    awaitFetch();
                }
            } else {
                String updateTime = UtilsLib.getDateTime(weatherData.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss");
                DebugLog.loge("\nUse data in DB - Data updated: " + updateTime);
                return;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only logs after the framework's teardown.
        DebugLog.loge("");
    }

    /**
     * Waits without a time limit for the latch; an interrupt is logged and the work ends.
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
        WeatherRequest weatherRequest = new WeatherRequest(RequestType.NOTIFI_WEATHER, this);
        // This service is given to the request to receive its answer.
        weatherRequest.fetchWeather(latitude, longitude, 0L);
    }

    @Override
    public void onWeatherResult(RequestType requestType, String json, String url) {
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // The notification is posted from the parsed data, which is then stamped with the
            // current time, given the address text and saved under the address id, so the next run
            // within 15 minutes reads it instead of fetching.
            weatherData = WeatherUtils.parseWeatherEntity(json);
            showWeatherNotification();
            if (weatherData != null) {
                weatherData.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    ApplicationModules.getInstance().saveWeatherData(this,
                            ApplicationModules.getAddressId(address), weatherData);
                }
            }
            // Releases the blocked work only after posting and saving.
            fetched.countDown();
        }
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // An error response releases the work as well, keeping whatever notification was posted.
        fetched.countDown();
    }
}
