/*
 * Draws one address page from the weather cache and keeps that cache fresh. Creating the view
 * wires the forecast and alerts buttons and calls loadWeather. loadWeather sends a WeatherRequest
 * only when the cache is missing, stale or saved for another address. The result callback stamps
 * the address, saves the weather, redraws, and updates MainActivity's title and background for the
 * visible page. The error callback raises the network flag, which changes the status text.
 */
package com.valmelin.weather.free.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.adapters.AddressPagerAdapter;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.Currently;
import com.valmelin.weather.free.models.weather.DataDay;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.network.RequestType;
import com.valmelin.weather.free.network.WeatherCallback;
import com.valmelin.weather.free.network.WeatherRequest;
import com.valmelin.weather.free.utils.AdsHelper;
import com.valmelin.weather.free.utils.DateFormatter;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.weather.AppGlobals;
import com.valmelin.weather.free.widgets.provider.WeatherWidgetProvider;

import java.util.List;
import java.util.TimeZone;

/**
 * One page of the home pager: the current weather, next hours and days of its address, from the
 * cache, fetched again when missing or older than the refresh age. The ad card's page shows the
 * page banner instead.
 */
public class HomeWeatherFragment extends AddressFragment implements WeatherCallback {

    /** Weather older than this is fetched again. */
    private static final long REFRESH_AGE = 15 * 60 * 1000L;

    /**
     * True from the moment a request is sent until either callback runs, so a second loadWeather
     * in between returns without sending another.
     */
    private boolean loading;
    private boolean networkError;

    public static HomeWeatherFragment newInstance(Address address) {
        return withAddress(new HomeWeatherFragment(), address);
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_home_weather;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity's field ends up holding whichever page was created last.
        if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).homeWeatherFragment = this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.btn_forecast_home).setOnClickListener(v -> open(ForecastFragment.newInstance(address)));
        view.findViewById(R.id.btn_alerts_home).setOnClickListener(v -> open(AlertsFragment.newInstance(address)));
        loadWeather();
        return view;
    }

    /** Opens a detail screen over the pager; MainActivity.handleBack brings the pager back. */
    private void open(Fragment fragment) {
        MainActivity activity = (MainActivity) getActivity();
        // The detail screen goes in first, then the toolbar, background and drawer switch to the
        // detail state.
        activity.showFragment(fragment, true);
        activity.setHomeBackgroundRes(WeatherUtils.getBackgroundRes(getBackgroundKey(getCachedWeather())));
        activity.setNavigationIcon(ContextCompat.getDrawable(activity, R.drawable.ic_back));
        activity.setLocationAreaEnabled(true);
        // The drawer is locked shut while the detail shows; NavigationDrawerFragment's static
        // layout must already be set.
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /** Fetches the weather when there is none, it is older than REFRESH_AGE or it was saved for another place. */
    public void loadWeather() {
        // The ad card has no weather, a page without coordinates can't build a request, and the
        // loading flag keeps to one request at a time.
        if (getContext() == null || address.isAdView() || loading || address.getGeometry() == null
                || address.getGeometry().getLocation() == null) return;
        WeatherEntity weather = getCachedWeather();
        // With REFRESH_AGE at 900000 ms, data saved 600000 ms ago for the same address text is
        // kept. Data 1200000 ms old, or saved under another address text, is fetched again.
        if (weather != null && System.currentTimeMillis() - weather.getUpdatedTime() < REFRESH_AGE
                && TextUtils.equals(weather.getAddressFormatted(), address.getFormatted_address())) return;
        // Set before the request goes out, so any call arriving before a callback is refused.
        loading = true;
        WeatherRequest request = new WeatherRequest(this);
        request.setAddressName(address.getFormatted_address());
        request.fetchWeather(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng(), 0);
    }

    @Override
    public void onWeatherResult(RequestType requestType, String result, String url) {
        // Cleared before parsing, so a bad or dropped result still lets the next loadWeather
        // retry.
        loading = false;
        WeatherEntity weather = WeatherUtils.parseWeatherEntity(result);
        // A result arriving after the fragment has left its activity is dropped rather than saved.
        if (weather == null || getContext() == null) return;
        // This stamp is what loadWeather compares with the address text next time.
        weather.setAddressFormatted(address.getFormatted_address());
        ApplicationModules.getInstance().saveWeatherData(getContext(), ApplicationModules.getAddressId(address), weather);
        refresh();
        // Only the page the user can see updates the shared title and background.
        if (getUserVisibleHint()) AddressPagerAdapter.showAddress(address);
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
        loading = false;
        // Redraws at once, so a page without cached data shows the network message instead of the
        // loading one.
        setNetworkError(true);
    }

    public void setNetworkError(boolean networkError) {
        this.networkError = networkError;
        refresh();
    }

    /** Redraws the page from the cache. */
    @Override
    public void refresh() {
        if (root == null || getContext() == null) return;
        Context context = getContext();
        // The ad card hides the status line and shows the page banner in its own container,
        // skipping all the weather fields.
        if (address.isAdView()) {
            root.findViewById(R.id.tv_status_home).setVisibility(View.GONE);
            ViewGroup adContainer = root.findViewById(R.id.rl_ads_page);
            adContainer.setVisibility(View.VISIBLE);
            AdsHelper.addAdView(adContainer, AppGlobals.pageBannerAdView);
            return;
        }
        WeatherEntity weather = getCachedWeather();
        TextView status = root.findViewById(R.id.tv_status_home);
        // Status line and weather block show one at a time: the status when there is no cache, the
        // block when there is.
        status.setVisibility(weather == null ? View.VISIBLE : View.GONE);
        status.setText(networkError ? R.string.network_not_found : R.string.lbl_loading_weather);
        root.findViewById(R.id.ll_weather_home).setVisibility(weather == null ? View.GONE : View.VISIBLE);
        updateClock();
        if (weather == null) return;
        Currently now = weather.getCurrently();
        TimeZone timeZone = DateFormatter.getTimeZone(weather);
        ((ImageView) root.findViewById(R.id.iv_icon_home)).setImageResource(WeatherUtils.getWeatherIconRes(now.getSummary(), now.getIcon(), true));
        setText(R.id.tv_temperature_home, WeatherUtils.formatTemperature(context, now.getTemperature()));
        setText(R.id.tv_summary_home, WeatherUtils.getLocalizedSummary(now.getSummary(), context));
        List<DataDay> days = weather.getDaily() == null ? null : weather.getDaily().getData();
        // Max and min come from the first daily entry, and those fields are left as they are when
        // there are no days.
        if (!WeatherUtils.isEmpty(days)) {
            setText(R.id.tv_max_min_home, getString(R.string.lbl_max_min, WeatherUtils.formatTemperature(context, days.get(0).getTemperatureMax()),
                    WeatherUtils.formatTemperature(context, days.get(0).getTemperatureMin())));
        }
        // Humidity arrives as a fraction, so 0.634 becomes 63.4 and rounds to 63.
        setText(R.id.tv_humidity_home, getString(R.string.lbl_humidity, Math.round(now.getHumidity() * 100)));
        setText(R.id.tv_wind_home, getString(R.string.lbl_wind, WeatherWidgetProvider.formatWindSpeed(context, now.getWindSpeed())));
        setText(R.id.tv_rain_chance_home, getString(R.string.lbl_rain_chance, WeatherUtils.rainPercent(now.getPrecipProbability())));
        LinearLayout hourly = root.findViewById(R.id.ll_hourly_home);
        hourly.removeAllViews();
        List<Currently> hours = weather.getHourly() == null ? null : weather.getHourly().getData();
        // At most twelve hours are listed on this page.
        for (int i = 0; hours != null && i < hours.size() && i < 12; i++) {
            addRow(hourly, hourText(context, hours.get(i), timeZone));
        }
        LinearLayout daily = root.findViewById(R.id.ll_daily_home);
        daily.removeAllViews();
        for (int i = 0; days != null && i < days.size(); i++) {
            addRow(daily, dayText(context, days.get(i), timeZone));
        }
    }

    /** Shows the address's local time. */
    public void updateClock() {
        // The adapter calls this on each minute tick for every live page, so it has to tolerate a
        // page that has no view.
        if (root == null || getContext() == null || address.isAdView()) return;
        WeatherEntity weather = getCachedWeather();
        setText(R.id.tv_time_home, DateFormatter.format(System.currentTimeMillis(), DateFormatter.getTimeZone(weather),
                DateFormatter.dayTimePattern(getContext())));
    }

    private void setText(int id, CharSequence text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** The home background key of a weather: its icon name, or DEFAULT_BACKGROUND with none. */
    public static String getBackgroundKey(WeatherEntity weather) {
        // A missing weather, currently block or icon yields the default key.
        if (weather == null || weather.getCurrently() == null || weather.getCurrently().getIcon() == null) {
            return "DEFAULT_BACKGROUND";
        }
        return weather.getCurrently().getIcon();
    }

    static String hourText(Context context, Currently hour, TimeZone timeZone) {
        // Time in seconds becomes milliseconds. The 12-hour pattern gives text like "3 PM", and
        // the 24-hour one gives "15:00".
        return DateFormatter.format(hour.getTime() * 1000, timeZone, WeatherUtils.is12HourFormat(context) ? "h a" : "HH:mm")
                + "  " + WeatherUtils.formatTemperature(context, hour.getTemperature());
    }

    static String dayText(Context context, DataDay day, TimeZone timeZone) {
        // "EEE" gives the short weekday name, followed by the max/min text and the localized
        // summary.
        return DateFormatter.format(day.getTime() * 1000, timeZone, "EEE") + "  "
                + context.getString(R.string.lbl_max_min, WeatherUtils.formatTemperature(context, day.getTemperatureMax()),
                WeatherUtils.formatTemperature(context, day.getTemperatureMin()))
                + "  " + WeatherUtils.getLocalizedSummary(day.getSummary(), context);
    }

    static void addRow(LinearLayout parent, String text) {
        // The four-argument constructor applies R.style.PageText as the default style.
        TextView row = new TextView(parent.getContext(), null, 0, R.style.PageText);
        row.setText(text);
        row.setPadding(0, 4, 24, 4);
        parent.addView(row);
    }
}
