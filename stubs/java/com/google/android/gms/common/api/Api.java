// Stand-in for Google Play services' Api token (see README): names an API handed to
// GoogleApiClient.Builder.addApi. The location API is the only one this stand-in serves.
package com.google.android.gms.common.api;

public final class Api {
}
