// Stand-in for Google Mobile Ads' AdListener (Google's ads are not rebuilt here; see README).
package com.google.android.gms.ads;

/** Callbacks of an ad; the stand-in ads call them from the main thread. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
