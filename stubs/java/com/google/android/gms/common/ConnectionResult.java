// Stand-in for Google Play services' ConnectionResult (the Play services app is not on this device;
// see README): only what the app uses. This stand-in always connects, so only SUCCESS is answered.
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
