/*
 * Keeps the device's current address up to date as a started service, from a single fused-location
 * fix per connection. Each Play services connection schedules a three-minute timer and asks for
 * one high-accuracy fix. When the fix arrives it is stored in lastLocation and sent to
 * FetchAddressIntentService. That service's reply comes back through LocationResultReceiver; if it
 * fails, a reverse-geocoding HTTP request is made and its JSON is parsed on an IO thread. Either
 * path saves the address in preferences, notifies listeners and broadcasts the service action,
 * while failures broadcast the same action with DETECT_LOCATION set to false.
 */
package com.valmelin.weather.free.service;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.network.ApiRequestTask;
import com.valmelin.weather.free.network.ApiUrls;
import com.valmelin.weather.free.network.RequestType;
import com.valmelin.weather.free.network.WeatherCallback;
import com.valmelin.weather.free.utils.FamousCityStore;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.models.Event;
import com.valmelin.weather.free.models.GeoPlace;
import com.valmelin.weather.free.models.address.AddressLocation;
import com.valmelin.weather.free.models.address.Components;
import com.valmelin.weather.free.models.address.CurrentLocation;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.utility.DebugLog;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class LocationService extends Service implements Response.ErrorListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, WeatherCallback {

    private Context context;
    private GoogleApiClient apiClient;
    /**
     * Most recent fix from onLocationChanged; both address paths read its coordinates, so it must
     * be set before a reply is handled.
     */
    protected Location lastLocation;
    /**
     * Set by requestAddress and cleared only when LocationResultReceiver gets a reply, so a
     * request still pending on reconnect is sent again from onConnected.
     */
    protected boolean addressInProgress = false;
    private LocationResultReceiver resultReceiver;
    private Handler handler = new Handler();
    /**
     * One shared instance, so removeCallbacks in scheduleIntervalUpdate and onDestroy can cancel
     * the pending tick.
     */
    private Runnable intervalRunnable = this::onIntervalElapsed;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The Handler is made in onCreate, so onReceiveResult runs on the main thread.
        resultReceiver = new LocationResultReceiver(new Handler());
        buildApiClient();
        // Any change to enabled providers reaches providersReceiver until onDestroy unregisters
        // it.
        registerReceiver(providersReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    protected synchronized void buildApiClient() {
        try {
            // When Play services is unavailable apiClient stays null and nothing is broadcast;
            // restartLocationUpdates will try again on the next start.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            }
        } catch (Exception ignored) {
            // Sent without the DETECT_LOCATION extra, unlike sendFailureBroadcast.
            sendBroadcast(new Intent("com.valmelin.weather.freeBROADCAST_LOCATION_SERVICE_ACTION"));
        }
    }

    private void restartLocationUpdates() {
        // Stops first so repeated starts begin from the same state; stopping does nothing when
        // apiClient is null or isConnected() is false.
        stopLocationUpdates();
        if (apiClient == null) {
            buildApiClient();
        }

        if (apiClient != null) {
            // Connecting leads to onConnected, which requests the fix and restarts the interval
            // timer.
            apiClient.connect();
        }
    }

    private void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        restartLocationUpdates();
        // START_STICKY lets the system recreate the service after it is killed; the intent is
        // never read, so a null redelivered intent does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(providersReceiver);
        stopLocationUpdates();
        if (handler != null) {
            // Removes a pending interval tick so it cannot restart updates after the service is
            // gone.
            handler.removeCallbacks(intervalRunnable);
        }
        super.onDestroy();
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (context == null) return;
        try {
            if (this.hasLocationPermission(context)) {
                // The timer is armed only when permission is held, so without permission the
                // periodic restart chain stops here.
                scheduleIntervalUpdate();
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // 3 * 60 * 1000 = 180000 ms, the same three minutes as the restart timer; with
                // setNumUpdates(1) the request ends after one fix, so later fixes come from the
                // timer reconnecting.
                locationRequest.setInterval(3 * 60 * 1000L);
                locationRequest.setFastestInterval(30 * 1000L);
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }

            // Re-sends a pending address request after a reconnect; this runs even without
            // permission and uses whatever lastLocation holds.
            if (addressInProgress) {
                requestAddress();
            }

        } catch (Exception ignored) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        // Returns true only when both fine and coarse location are granted; either one missing
        // makes the result false.
        int fineLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnecting again reaches onConnected, which requests a fresh fix.
        apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        stopLocationUpdates();
        // Tells listeners the service stopped, without the DETECT_LOCATION failure extra.
        sendBroadcast(new Intent("com.valmelin.weather.freeBROADCAST_LOCATION_SERVICE_ACTION"));
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            DebugLog.logd("\n----\nlatitude: " + location.getLatitude() + "\nlongitude: " + location.getLongitude() + "\n----");
            lastLocation = location;
            // Each new fix starts a new address lookup, even while an earlier one is still
            // pending.
            requestAddress();
        }
    }

    /**
     * Schedules interval location update callback to reset GPS whenever certain timeframe elapsed.
     **/
    private void scheduleIntervalUpdate() {
        if (handler == null) handler = new Handler();
        handler.removeCallbacks(intervalRunnable);
        // 3 * 60 * 1000 = 180000 ms; the removeCallbacks above keeps at most one tick pending,
        // however often this is called.
        handler.postDelayed(intervalRunnable, 3 * 60 * 1000);
    }

    /**
     * Called when interval timeframe elapsed
     */
    private void onIntervalElapsed() {
        if (WeatherUtils.isScreenOn(this)) {
            DebugLog.logd("Screen is ON -> update location");
            // Restarting disconnects and reconnects, so onConnected arms the next tick and the
            // cycle keeps going while the screen stays on.
            restartLocationUpdates();
        } else {
            DebugLog.logd("Screen is OFF -> do nothing -> start interval delay");
            // With the screen off no fix is requested, but the check is repeated every three
            // minutes.
            scheduleIntervalUpdate();
        }
    }

    private void requestAddressIfLocated() {
        if (lastLocation != null) requestAddress();
    }

    BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With GPS now on, a fresh fix is requested; otherwise the last known fix, if any, is
            // sent for geocoding again.
            if (isGpsEnabled()) {
                restartLocationUpdates();
            } else {
                requestAddressIfLocated();
            }
        }
    };

    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Returns false when the system service is missing or the query throws.
            return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    private void fetchAddress(double latitude, double longitude) {
        try {
            // Without a network connection nothing is requested and no failure broadcast is sent.
            if (WeatherUtils.isNetworkAvailable(this)) {
                ApiRequestTask task = new ApiRequestTask();
                String latLngPlace = ApiUrls.getAddressUrl(latitude, longitude);
                // The reply comes back through onWeatherResult or onWeatherError, which both
                // filter on ADDRESS_DETAILS.
                task.request(latLngPlace, "GET_ADDRESS_FROM_LAT_LNG", true, this, RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        sendFailureBroadcast();
    }

    @SuppressLint("CheckResult")
    @Override
    public void onWeatherResult(RequestType requestType, String result, String fullUrl) {
        // A null or empty body for this request type is silently ignored, with no failure
        // broadcast.
        if (requestType == RequestType.ADDRESS_DETAILS && result != null && !result.isEmpty()) {
            Observable.create((ObservableOnSubscribe<Object>) emitter -> {
                handleAddressResponse(result, emitter);
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(LocationService::onAddressFetched, this::onAddressError);

        }

    }

    private void handleAddressResponse(String result, ObservableEmitter emitter) {
        CurrentLocation currentLocation = parseCurrentLocation(result);
        // An unparsable body or an empty result list is reported as an error, which ends in
        // sendFailureBroadcast.
        if (currentLocation != null && !currentLocation.getResults().isEmpty()) {
            try {
                String fullAdrs = currentLocation.getResults().get(0).getFormatted_address();
                String shortAdrs = formatAddressComponents(currentLocation.getResults().get(0));
                // The user's full-address setting picks between the geocoder's formatted_address
                // and the region-and-country text from formatAddressComponents.
                String address = WeatherUtils.isFullAddressEnabled(context) ? fullAdrs : shortAdrs;
                Address currentAddress = new Address();
                // The geometry uses the device fix from lastLocation, not coordinates from the
                // geocoder reply.
                Geometry geometry = new Geometry(new com.valmelin.weather.free.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                currentAddress.setFormatted_address(address);
                currentAddress.setGeometry(geometry);
                currentAddress.isCurrentAddress = true;
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", context);
                onAddressSaved();
                sendBroadcast(new Intent("com.valmelin.weather.freeBROADCAST_LOCATION_SERVICE_ACTION"));
                // Keeps at most four decimals in the default locale's format, e.g. 48.858370
                // becomes "48.8584" and 2.0 becomes "2".
                DecimalFormat df = new DecimalFormat("#.####");
                GeoPlace geoPlace = new GeoPlace();
                geoPlace.latitude = df.format(lastLocation.getLatitude());
                geoPlace.longitude = df.format(lastLocation.getLongitude());
                geoPlace.full_address_name = address;
                geoPlace.short_address_name = shortAdrs;
                FamousCityStore.save(this, geoPlace);
                emitter.onNext(true);
            } catch (Exception e) {
                DebugLog.loge(e);
                emitter.onError(e);
            }
        } else {
            emitter.onError(new NullPointerException(""));
        }
        // After onError the stream is already finished, so this call only ends the successful
        // path.
        emitter.onComplete();
    }

    private static void onAddressFetched(Object o) {

    }

    private void onAddressError(Throwable throwable) {
        sendFailureBroadcast();
    }

    private String formatAddressComponents(AddressLocation addressLocation) {
        // A null result gives an empty string rather than an exception.
        if (addressLocation == null) return "";
        try {
            StringBuilder stringBuilder = new StringBuilder();
            ArrayList<Components> components = addressLocation.address_components;

            // Components are kept in list order: for [locality Lyon, administrative_area_level_1
            // Auvergne-Rhône-Alpes, country France] the result is "Auvergne-Rhône-Alpes, France".
            for (int i = 0; i < components.size(); i++) {

                if (components.get(i).types.contains("administrative_area_level_1"))
                    stringBuilder.append(components.get(i).long_name);
                if (components.get(i).types.contains("country")) {
                    stringBuilder.append(", ");
                    stringBuilder.append(components.get(i).long_name);
                }
            }
            return stringBuilder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            // If the components list or a component's types is null, the geocoder's full formatted
            // address is used instead.
            return addressLocation.getFormatted_address();
        }
    }

    @Override
    public void onWeatherError(RequestType requestType, int returnCode, String message) {
        if (requestType == RequestType.ADDRESS_DETAILS) sendFailureBroadcast();
    }

    private void sendFailureBroadcast() {
        Intent intent = new Intent("com.valmelin.weather.freeBROADCAST_LOCATION_SERVICE_ACTION");
        // The DETECT_LOCATION=false extra sets failures apart; successful broadcasts carry no
        // extras.
        intent.putExtra("DETECT_LOCATION", false);
        sendBroadcast(intent);
    }

    private CurrentLocation parseCurrentLocation(String currentLocation) {
        try {
            Gson gson = new Gson();
            // Parses to a generic tree first, then maps it onto CurrentLocation; malformed JSON or
            // a wrong shape returns null instead of throwing.
            JsonObject jsonObject = gson.fromJson(currentLocation, JsonObject.class);
            return gson.fromJson(jsonObject, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Initiates address search
     */
    public void requestAddress() {
        // Set before starting, so if the service does not answer, the next onConnected call asks
        // again.
        addressInProgress = true;
        // The location passed on is lastLocation as it is now, and it may still be null when this
        // is called from onConnected.
        startAddressService();
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startAddressService() {
        try {
            // Create an intent for passing to the intent service to fetch the address.
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            // Pass the result receiver as an extra to the service.
            intent.putExtra("com.valmelin.weather.free.RECEIVER", resultReceiver);
            // Pass the location data as an extra to the service.
            intent.putExtra("com.valmelin.weather.free.LOCATION_DATA_EXTRA", lastLocation);
            // Start the service.
            context.startService(intent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles the intent service's reply: result code 0 with non-empty text is saved directly, and
     * any other outcome falls back to the HTTP lookup in fetchAddress.
     */
    class LocationResultReceiver extends ResultReceiver {

        LocationResultReceiver(Handler handler) {
            super(handler);
        }

        /**
         * Receives the address sent from FetchAddressIntentService and saves it.
         */
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Cleared before any checks, so a reply of any kind ends the pending state and a
            // reconnect will not re-send it.
            addressInProgress = false;
            // Address string or error message sent from the intent service.
            String fullResult = resultData.getString("com.valmelin.weather.free.RESULT_DATA_KEY");
            // With no fix there are no coordinates for the fallback or the geometry, so the reply
            // is dropped without a broadcast.
            if (lastLocation != null) {
                if (resultCode == 0) {
                    if (fullResult != null && !fullResult.isEmpty()) {
                        Address address = new Address();
                        address.setFormatted_address(fullResult);
                        address.isCurrentAddress = true;
                        Geometry geometry = new Geometry(new com.valmelin.weather.free.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                        address.setGeometry(geometry);
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);
                        Intent intent = new Intent("com.valmelin.weather.freeBROADCAST_LOCATION_SERVICE_ACTION");
                        // Unlike handleAddressResponse, this path broadcasts before onAddressSaved
                        // runs.
                        sendBroadcast(intent);
                        onAddressSaved();
                    } else {
                        // Fall back to the address lookup request
                        fetchAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + fullResult);
                    fetchAddress(lastLocation.getLatitude(), lastLocation.getLongitude());
                }
            }
        }
    }

    public void onAddressSaved() {
        WeatherUtils.notifyAddressListChanged(context);
        // The ongoing-notification service is started from here only below Android O (API 26).
        if (WeatherUtils.isOngoingNotificationEnabled(this) && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            OngoingNotificationService.start(context, new Intent());
        }
        // Posted to the default EventBus, so subscribers there learn that the saved current
        // address changed.
        EventBus.getDefault().post(Event.CURRENT_ADDRESS_CHANGED);
    }
}
