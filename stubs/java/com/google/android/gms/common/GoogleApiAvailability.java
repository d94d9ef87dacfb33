// Stand-in for Google Play services' GoogleApiAvailability (the Play services app is not on this
// device; see README). Its location client is replaced by one over Android's own LocationManager,
// which every device has, so the check always answers SUCCESS.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
