/*
 * Fills two lists for an address from its cached weather, one row per day and one per hour. It
 * uses the home page's row helpers, so the text formats match. The fragment registers itself on
 * MainActivity when created, and each refresh ends by placing the shared banner.
 */
package com.valmelin.weather.free.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.Currently;
import com.valmelin.weather.free.models.weather.DataDay;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.utils.AdsHelper;
import com.valmelin.weather.free.utils.DateFormatter;
import com.valmelin.weather.free.weather.AppGlobals;

import java.util.TimeZone;

/** The daily and hourly forecast of an address, from the cache, with the banner at its foot. */
public class ForecastFragment extends AddressFragment {

    public static ForecastFragment newInstance(Address address) {
        return withAddress(new ForecastFragment(), address);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_forecast;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).forecastFragment = this;
    }

    /** Redraws from the cache. */
    @Override
    public void refresh() {
        if (root == null || getContext() == null) return;
        Context context = getContext();
        WeatherEntity weather = getCachedWeather();
        TimeZone timeZone = DateFormatter.getTimeZone(weather);
        LinearLayout daily = root.findViewById(R.id.ll_daily_forecast);
        LinearLayout hourly = root.findViewById(R.id.ll_hourly_forecast);
        // Both lists are cleared on every refresh, so a missing cache leaves them empty rather
        // than stale.
        daily.removeAllViews();
        hourly.removeAllViews();
        // A missing level of the daily block skips the days without touching the hours.
        if (weather != null && weather.getDaily() != null && weather.getDaily().getData() != null) {
            for (DataDay day : weather.getDaily().getData()) {
                HomeWeatherFragment.addRow(daily, HomeWeatherFragment.dayText(context, day, timeZone));
            }
        }
        if (weather != null && weather.getHourly() != null && weather.getHourly().getData() != null) {
            // Every hourly entry is listed here, whereas the home page stops at twelve.
            for (Currently hour : weather.getHourly().getData()) {
                HomeWeatherFragment.addRow(hourly, HomeWeatherFragment.hourText(context, hour, timeZone));
            }
        }
        // The shared banner view goes into this screen's ad container once the lists are filled.
        AdsHelper.addAdView(root.findViewById(R.id.ll_ads_forecast), AppGlobals.bannerAdView);
    }
}
