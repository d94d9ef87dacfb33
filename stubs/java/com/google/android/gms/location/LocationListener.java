// Stand-in for Google Play services' location LocationListener (see README and
// common.api.GoogleApiClient): receives the fixes asked through LocationServices.FusedLocationApi.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
