/*
 * Lists an address's alerts from the cached weather. Each refresh empties the list, shows or hides
 * the no-alerts line, adds one text row per alert through HomeWeatherFragment.addRow, and then
 * places the shared banner. The fragment registers itself on MainActivity when created.
 */
package com.valmelin.weather.free.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.Alert;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.utils.AdsHelper;
import com.valmelin.weather.free.utils.DateFormatter;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.weather.AppGlobals;

import java.util.List;
import java.util.TimeZone;

/** The weather alerts of an address, from the cache, or a line saying there are none. */
public class AlertsFragment extends AddressFragment {

    public static AlertsFragment newInstance(Address address) {
        return withAddress(new AlertsFragment(), address);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_alerts;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) getActivity()).alertsFragment = this;
    }

    /** Redraws from the cache. */
    @Override
    public void refresh() {
        // Refresh can be called before the view exists or after the fragment is detached, and both
        // cases are skipped.
        if (root == null || getContext() == null) return;
        Context context = getContext();
        WeatherEntity weather = getCachedWeather();
        List<Alert> alerts = weather == null ? null : weather.getAlerts();
        TimeZone timeZone = DateFormatter.getTimeZone(weather);
        String pattern = DateFormatter.dayTimePattern(context);
        LinearLayout list = root.findViewById(R.id.ll_alerts);
        // Emptied first so that repeated refreshes don't stack duplicate rows.
        list.removeAllViews();
        root.findViewById(R.id.tv_no_alerts).setVisibility(WeatherUtils.isEmpty(alerts) ? View.VISIBLE : View.GONE);
        for (int i = 0; alerts != null && i < alerts.size(); i++) {
            Alert alert = alerts.get(i);
            // Alert times are multiplied by 1000 to go from seconds to milliseconds, so 90 becomes
            // 90000. They are shown in the weather's own time zone.
            HomeWeatherFragment.addRow(list, alert.getTitle() + "\n"
                    + DateFormatter.format(alert.getTime() * 1000, timeZone, pattern) + " - "
                    + DateFormatter.format(alert.getExpires() * 1000, timeZone, pattern) + "\n"
                    + alert.getDescription());
        }
        // The shared banner view is placed in this screen's ad container after the rows.
        AdsHelper.addAdView(root.findViewById(R.id.ll_ads_alerts), AppGlobals.bannerAdView);
    }
}
