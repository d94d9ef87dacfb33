package com.valmelin.weather.free.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.Currently;
import com.valmelin.weather.free.models.weather.DataDay;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.utils.AdsHelper;
import com.valmelin.weather.free.weather.AppGlobals;

import java.util.TimeZone;

/** The daily and hourly forecast of an address, from the cache, with the banner at its foot. */
public class ForecastFragment extends Fragment {

    private static final String ARG_ADDRESS = "ADDRESS";
    private Address address;
    private View root;

    public static ForecastFragment newInstance(Address address) {
        ForecastFragment fragment = new ForecastFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ADDRESS, new Gson().toJson(address));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        address = new Gson().fromJson(getArguments().getString(ARG_ADDRESS), Address.class);
        ((MainActivity) getActivity()).weatherFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_forecast, container, false);
        refresh();
        return root;
    }

    @Override
    public void onDestroyView() {
        root = null;
        super.onDestroyView();
    }

    /** Redraws from the cache. */
    public void refresh() {
        if (root == null || getContext() == null) return;
        Context context = getContext();
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));
        TimeZone timeZone = HomeWeatherFragment.getTimeZone(weather);
        LinearLayout daily = root.findViewById(R.id.ll_daily_forecast);
        LinearLayout hourly = root.findViewById(R.id.ll_hourly_forecast);
        daily.removeAllViews();
        hourly.removeAllViews();
        if (weather != null && weather.getDaily() != null && weather.getDaily().getData() != null) {
            for (DataDay day : weather.getDaily().getData()) {
                HomeWeatherFragment.addRow(daily, HomeWeatherFragment.dayText(context, day, timeZone));
            }
        }
        if (weather != null && weather.getHourly() != null && weather.getHourly().getData() != null) {
            for (Currently hour : weather.getHourly().getData()) {
                HomeWeatherFragment.addRow(hourly, HomeWeatherFragment.hourText(context, hour, timeZone));
            }
        }
        AdsHelper.addAdView(root.findViewById(R.id.ll_ads_forecast), AppGlobals.bannerAdView);
    }
}
