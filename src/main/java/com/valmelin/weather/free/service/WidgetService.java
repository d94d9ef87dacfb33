/*
 * Refreshes the weather shown on a home-screen widget for one stored address in a background job.
 * `onHandleWork` reads the address id from a widget-refresh intent, and `refreshWeather` picks one
 * path: finish at once, resolve a current-location address by IP lookup, reuse cached data under
 * 30 minutes old, or request new weather. Responses are parsed and saved on an RxJava io thread,
 * and results come back on the main thread. There the widget shows success or error, and
 * `completeRefresh` clears `refreshing` and redraws all widgets. `onHandleWork` waits while
 * `refreshing` is set, and after two minutes it forces completion.
 */
package com.valmelin.weather.free.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.JobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.network.IpLocationRequester;
import com.valmelin.weather.free.network.RequestType;
import com.valmelin.weather.free.network.WeatherCallback;
import com.valmelin.weather.free.network.WeatherRequest;
import com.valmelin.weather.free.utils.ConfigManager;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.models.LocationNetwork;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.widgets.WidgetUpdater;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class WidgetService extends JobIntentService implements WeatherCallback {

    private Context context;
    private Handler handler = new Handler();
    /**
     * Volatile because main-thread callbacks clear it while the worker thread polls it in
     * `onHandleWork`.
     */
    private volatile boolean refreshing = false;

    private WeatherRequest weatherRequester;
    private IpLocationRequester locationUpdater;
    private Address address;
    /**
     * The key used both to look up the address and to target widget success or error messages.
     */
    private String addressId = "";
    /**
     * Set per work item and used only for the two-minute timeout in `onHandleWork`.
     */
    private long startTime = 0;

    public static void start(Context context, Intent intent) {
        enqueueWork(context, WidgetService.class, 114, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        locationUpdater = new IpLocationRequester(this);
        weatherRequester = new WeatherRequest(this);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (intent.getExtras() != null) {
            try {
                startTime = System.currentTimeMillis();
                Bundle extras = intent.getExtras();
                // Work without this extra starts no refresh, so `refreshing` stays false and the
                // loop below ends at once.
                if (extras.containsKey("com.valmelin.weather.freeWIDGET_REFRESH")) {
                    addressId = extras.getString("ADDRESS_ID");
                    address = ApplicationModules.getAddressByName(context, addressId);
                    // `address` may still be null here; `refreshWeather` handles that by finishing
                    // after a delay.
                    if (addressId != null) {
                        refreshWeather(address);
                    }
                }
            } catch (Exception error) {
                DebugLog.loge(error);
            }
            while (refreshing){
                long dif = System.currentTimeMillis() - startTime;
                // 2 × 60 × 1000 = 120000 ms. `completeRefresh` clears `refreshing`, so the loop
                // ends even if no callback ever arrives.
                if (dif >= (2 * 60 * 1000)) { //He thong ko tam 2p la se tu update lai widget
                    DebugLog.loge("TIME_OUT");
                    completeRefresh();
                }
            }
        }
    }


    /**
     * Uses the `address` field from `onHandleWork`, not any address resolved later. The flag is
     * cleared before the widget calls, so the wait loop ends even if they throw.
     */
    private void completeRefresh() {
        try {
            DebugLog.loge("Address: " + ApplicationModules.getAddressId(address));
            refreshing = false;
            WidgetUpdater.updateWidget(ApplicationModules.getAddressId(address));
            WeatherUtils.updateAllWidgets(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refreshWeather(Address address) {
        // Set first so every early return below still goes through `completeRefresh` to clear it.
        refreshing = true;
        if (!UtilsLib.isNetworkConnect(context) || address == null) {
            handler.postDelayed(() -> completeRefresh(), 1500);
            return;
        }
        DebugLog.loge("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
        // Unlike the offline case, this path finishes at once, with no delay.
        if (!WeatherUtils.canRefreshWidget(context)) {
            completeRefresh();
            return;
        }

        //upadte location first
        if (ConfigManager.getInstance().isAutoLocationEnabled(context) && WeatherUtils.isLocationEnabled(context)) {
            // `LocationService` is started and not awaited; this refresh goes on with the address
            // it already has.
            try {
                Intent intent = new Intent(context, LocationService.class);
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //if current Address
        if (address.isCurrentAddress && address.getGeometry() == null) {
            // A current-location address with no coordinates yet goes through the IP lookup.
            // `onLocationResolved` later calls back into this method with a resolved address.
            handler.post(() -> startLocationUpdate());

        }
        // with normal address
        else {
            double lat = address.getGeometry().getLocation().getLat();
            double lon = address.getGeometry().getLocation().getLng();
            WeatherEntity data = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));

            //Zero -> invalid
            if (lat != 0 && lon != 0) {
                boolean outdated;
                if (data != null) {
                    long dif = System.currentTimeMillis() - data.getUpdatedTime();
                    // 60 × 30 × 1000 = 1800000 ms. For example, data 20 minutes old counts as
                    // fresh, so the widgets are just redrawn after 3 s with no request.
                    outdated = dif >= (60 * 30 * 1000); // = 30p
                } else {
                    outdated = true;
                }
                if (!outdated) {
                    handler.postDelayed(() -> completeRefresh(), 3000);
                } else {
                    weatherRequester.setAddressName(address.getFormatted_address());
                    handler.post(() -> requestWeather(lat, lon));
                }
            } else {
                // A point at exactly 0 latitude or 0 longitude also ends here without fetching.
                completeRefresh();
            }
        }
    }

    private void startLocationUpdate() {
        locationUpdater.request(context);
    }

    private void requestWeather(double latitude, double longitude) {
        weatherRequester.fetchWeather(latitude, longitude, 0);
    }

    @SuppressLint("CheckResult")
    private void handleWeatherResponse(final String requestResult) {
        // Parsing and saving run on `Schedulers.io()`; success and failure handlers run on the
        // main thread.
        Observable.create((ObservableOnSubscribe<Object>) emitter -> saveWeatherResponse(requestResult, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onWeatherSaved(result), e -> onWeatherFailed(e));
    }

    /**
     * Emits true when parsed and saved, and false when parsing gave null. On an exception it emits
     * an error, and the `onComplete` that follows is ignored by the emitter after that terminal
     * event.
     */
    private void saveWeatherResponse(String requestResult, ObservableEmitter emitter) {
        try {
            WeatherEntity weather = WeatherUtils.parseWeatherEntity(requestResult);
            if (weather != null) {
                weather.setUpdatedTime(System.currentTimeMillis());
                // Saved under the id of the `address` field, so a current-location refresh stores
                // data for the widget's address entry.
                ApplicationModules.getInstance().saveWeatherData(context, ApplicationModules.getAddressId(address), weather);
                emitter.onNext(true);
            } else {
                emitter.onNext(false);
            }
        } catch (Exception error) {
            DebugLog.loge(error);
            emitter.onError(error);
        }
        emitter.onComplete();
    }

    private void onWeatherSaved(Object result) {
        if ((Boolean) result) {
            WidgetUpdater.showRefreshSuccess(addressId);
        } else {
            WidgetUpdater.showRefreshError(addressId);
        }
        // The one-second delay lets the success or error state stay on the widget before the full
        // redraw.
        handler.postDelayed(() -> completeRefresh(), 1000);
    }

    private void onWeatherFailed(Throwable error) {
        WidgetUpdater.showRefreshError(addressId);
        handler.postDelayed(() -> completeRefresh(), 1000);
    }

    @SuppressLint("CheckResult")
    private void handleLocationResponse(final String requestResult) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> resolveLocation(requestResult, emitter))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> onLocationResolved(result), e -> onLocationFailed(e));
    }

    /**
     * Builds a current-location address from the IP response. The name has the form
     * "city,country", so a missing city gives ",country". Any failure inside, such as
     * `parseLocation` returning null, keeps the localized "current location" name without
     * geometry, which `onLocationResolved` treats as an error.
     */
    private void resolveLocation(String requestResult, ObservableEmitter emitter) {
        try {
            LocationNetwork location = parseLocation(requestResult);
            Address mAddress = new Address();
            mAddress.isCurrentAddress = true;
            try {
                String city = location.getCity() == null ? "" : location.getCity();
                String countryName = location.getCountry();
                String cityValue = String.format("%s,%s", city, countryName);
                mAddress.setFormatted_address(cityValue);

                Location l = new Location(location.getLatitude(), location.getLongitude());
                Geometry g = new Geometry(l);
                mAddress.setGeometry(g);

                // Stores the resolved address in preferences under `KEY_OBJECT_ADDRESS`.
                PreferenceHelper.saveObjectSPR(mAddress, "KEY_OBJECT_ADDRESS", context);
            } catch (Exception e) {
                mAddress.setFormatted_address(context.getString(R.string.txt_current_location));
            }
            emitter.onNext(mAddress);
        } catch (Exception error) {
            DebugLog.loge(error);
            emitter.onError(error);
        }
        emitter.onComplete();
    }

    private void onLocationResolved(Object result) {
        Address addressUpdateAutoLoc = (Address) result;
        // No geometry means the lookup failed; otherwise the resolved address now has coordinates
        // and goes through the coordinate branch of `refreshWeather`.
        if (addressUpdateAutoLoc.getGeometry() == null)
            showErrorAndRetry();
        else {
            WeatherUtils.updateAllWidgets(context);
            refreshWeather(addressUpdateAutoLoc);
        }
    }

    private void onLocationFailed(Throwable error) {
        showErrorAndRetry();
    }

    private void showErrorAndRetry() {
        WidgetUpdater.showRefreshError(addressId);
        handler.postDelayed(() -> completeRefresh(), 1000);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onWeatherResult(RequestType requestType, final String requestResult, String url) {

        // Drops responses that arrive after the refresh has already completed, for example after
        // the two-minute timeout.
        if (!refreshing) return;

        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            handleWeatherResponse(requestResult);

        } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            handleLocationResponse(requestResult);
        }
    }

    /**
     * Returns null on any parse failure; `resolveLocation` relies on its own try block for that
     * case.
     */
    private LocationNetwork parseLocation(String response) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(response, JsonObject.class);

            Type type = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonObject, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
        DebugLog.loge("\nTAG: " + requestType + "\naddress_id: " + addressId);
        // Every request error, for weather or location, marks the widget as failed and completes
        // after one second.
        showErrorAndRetry();
    }

    @Override
    public void onDestroy() {
        DebugLog.loge("");
        super.onDestroy();
    }
}
