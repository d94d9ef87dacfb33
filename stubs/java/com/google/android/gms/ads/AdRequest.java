// Stand-in for Google Mobile Ads' AdRequest (Google's ads are not rebuilt here; see README).
package com.google.android.gms.ads;

/** An ad request; it carries nothing, since the stand-in serves no real ads. */
public final class AdRequest {

    /** The error code of a request that no ad fills. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
