package com.valmelin.weather.free.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.valmelin.weather.free.R;

/**
 * Creates and loads the app's banners and interstitials (served here by the ads stand-in in
 * stubs/) and places a banner in its container.
 */
public class AdsHelper {

    public static AdRequest buildAdRequest(Context context) {
        return new AdRequest.Builder().build();
    }

    /** An interstitial for the given unit, already loading; the listener hears the result. */
    public static InterstitialAd loadInterstitial(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(buildAdRequest(context));
        return interstitialAd;
    }

    /** The gift interstitial: its caller sets the listener and loads it. */
    public static InterstitialAd createInterstitial(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getString(R.string.interstitial_gift));
        return interstitialAd;
    }

    public static AdView loadBanner(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, adUnitId, AdSize.BANNER, listener);
    }

    public static AdView loadMediumBanner(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, adUnitId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    /** The standard banner (the radar's). */
    public static AdView createBanner(Context context, AdListener listener) {
        return loadBanner(context, context.getString(R.string.banner_ads), listener);
    }

    private static AdView loadAdView(Context context, String adUnitId, AdSize adSize, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adUnitId);
        adView.setAdListener(listener);
        adView.loadAd(buildAdRequest(context));
        return adView;
    }

    /** Moves the banner into the container, in place of what it held; a null banner adds nothing. */
    public static void addAdView(ViewGroup container, View adView) {
        if (container == null || adView == null) return;
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.removeAllViews();
        container.addView(adView);
    }
}
