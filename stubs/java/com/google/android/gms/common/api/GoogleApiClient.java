// Stand-in for Google Play services' GoogleApiClient (the real one needs the Play services app,
// which is not on this device; see README): only the members the app calls. connect() reports
// onConnected on the main thread; the location updates asked through
// LocationServices.FusedLocationApi come from Android's own LocationManager, and disconnect()
// removes them.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<android.location.LocationListener> updates = new ArrayList<>();
    private boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        connectionCallbacks = builder.connectionCallbacks;
    }

    public void connect() {
        if (connected) return;
        connected = true;
        mainHandler.post(() -> {
            for (ConnectionCallbacks callbacks : connectionCallbacks) callbacks.onConnected(null);
        });
    }

    public void disconnect() {
        connected = false;
        mainHandler.removeCallbacksAndMessages(null);
        LocationManager manager = locationManager();
        for (android.location.LocationListener update : updates) manager.removeUpdates(update);
        updates.clear();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * LocationServices.FusedLocationApi's work: asks LocationManager for GPS (high accuracy only)
     * and network fixes at the request's interval and hands each fix to the listener, until the
     * request's number of updates is reached or the client disconnects.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        final LocationManager manager = locationManager();
        final int numUpdates = request.getNumUpdates();
        android.location.LocationListener update = new android.location.LocationListener() {
            private int delivered;

            @Override
            public void onLocationChanged(Location location) {
                if (delivered >= numUpdates) return;
                if (++delivered == numUpdates) {
                    manager.removeUpdates(this);
                    updates.remove(this);
                }
                listener.onLocationChanged(location);
            }
        };
        updates.add(update);
        List<String> providers = new ArrayList<>();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) providers.add(LocationManager.GPS_PROVIDER);
        providers.add(LocationManager.NETWORK_PROVIDER);
        for (String provider : providers) {
            if (manager.getAllProviders().contains(provider)) {
                manager.requestLocationUpdates(provider, request.getInterval(), 0f, update, Looper.getMainLooper());
            }
        }
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /** Connecting to this stand-in never fails, so the listener is never called. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
