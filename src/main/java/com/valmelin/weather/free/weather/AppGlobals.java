package com.valmelin.weather.free.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/** State shared across the app's screens: the loaded ads, the lock flag and the minute tick. */
public class AppGlobals {

    /** The standard banner, shown at the foot of the forecast and alerts screens. */
    public static AdView bannerAdView;
    /** The medium banner of the ad card page. */
    public static AdView pageBannerAdView;
    /** The medium banner of the exit dialog. */
    public static AdView exitBannerAdView;
    /** The banner the rate dialog shows, when one is loaded. */
    public static AdView rateDialogAd;
    public static InterstitialAd giftInterstitialAd;
    public static boolean lockScreenFlag;
    /** Called on every minute tick; set by what shows a clock (the address pages). */
    public static TimeTickListener timeTickListener;

    public interface TimeTickListener {
        void onTimeTick();
    }
}
