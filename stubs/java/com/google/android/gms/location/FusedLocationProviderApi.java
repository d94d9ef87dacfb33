// Stand-in for Google Play services' FusedLocationProviderApi (see README): only the call the app
// makes. The work is done over Android's LocationManager by GoogleApiClient.requestLocationUpdates.
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);
}
