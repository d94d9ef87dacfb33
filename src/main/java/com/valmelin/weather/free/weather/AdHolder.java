package com.valmelin.weather.free.weather;

import com.google.android.gms.ads.AdView;

/** The radar screen's banner. */
public class AdHolder {

    public static AdView bannerAdView;
}
