// Stand-in for Google Play services' LocationServices (the Play services app is not on this device;
// see README): the API token for GoogleApiClient.Builder.addApi and FusedLocationApi, whose fixes
// come from Android's own LocationManager through the connected client.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = GoogleApiClient::requestLocationUpdates;
}
