package com.valmelin.weather.free.adapters;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.fragments.HomeWeatherFragment;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.weather.AppGlobals;

import java.util.List;

/**
 * One page per address (the ad card last). With two or more, the pages run one ahead of the list:
 * page 0 copies the last address, page i + 1 shows address i and page n + 1 copies the first, so
 * that PagerIndicatorListener can wrap around at the ends. With one, page 0 shows it.
 */
public class AddressPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Address> addresses;
    private final SparseArray<HomeWeatherFragment> pages = new SparseArray<>();
    private boolean networkError;

    public AddressPagerAdapter(FragmentManager fragmentManager, List<Address> addresses) {
        super(fragmentManager);
        this.addresses = addresses;
        // The pages show the local time, which the minute tick brings up to date.
        AppGlobals.timeTickListener = this::updateClocks;
    }

    @Override
    public int getCount() {
        int size = addresses.size();
        return size < 2 ? size : size + 2;
    }

    public int getAddressCount() {
        return addresses.size();
    }

    /** The list index that a page shows. */
    public int getAddressIndex(int page) {
        int size = addresses.size();
        if (size < 2) return 0;
        if (page <= 0) return size - 1;
        if (page > size) return 0;
        return page - 1;
    }

    @Override
    public Fragment getItem(int position) {
        return HomeWeatherFragment.newInstance(addresses.get(getAddressIndex(position)));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        HomeWeatherFragment page = (HomeWeatherFragment) super.instantiateItem(container, position);
        page.setNetworkError(networkError);
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);
        super.destroyItem(container, position, object);
    }

    /** The list may have changed in place: every page is built again. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    /** Fetches the page's weather when its cache is missing or old. */
    public void loadWeather(int position) {
        HomeWeatherFragment page = pages.get(position);
        if (page != null) page.loadWeather();
    }

    /** Redraws the page from the cache. */
    public void refreshPage(int position) {
        HomeWeatherFragment page = pages.get(position);
        if (page != null) page.refresh();
    }

    /** The screen came back: the page redraws, and fetches if its weather has aged meanwhile. */
    public void resumePage(int position) {
        refreshPage(position);
        loadWeather(position);
    }

    /**
     * Shows the page's address in the title and its weather's background, and loads its weather.
     * The title and background follow on the main thread's next turn, since the first selection
     * comes while MainActivity is still building its views.
     */
    public void selectPage(int position) {
        if (addresses.isEmpty()) return;
        Address address = addresses.get(getAddressIndex(position));
        new Handler(Looper.getMainLooper()).post(() -> showAddress(address));
        loadWeather(position);
    }

    /** Shows the address in MainActivity's title, and its weather's background. */
    public static void showAddress(Address address) {
        MainActivity activity = MainActivity.instance;
        if (activity == null || activity.isFinishing()) return;
        activity.setTitle(address.getFormatted_address());
        WeatherEntity weather = address.isAdView() ? null
                : ApplicationModules.getInstance().getWeatherData(activity, ApplicationModules.getAddressId(address));
        activity.setBackgroundKey(HomeWeatherFragment.getBackgroundKey(weather));
    }

    public void setNetworkError(boolean networkError) {
        this.networkError = networkError;
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).setNetworkError(networkError);
        }
    }

    private void updateClocks() {
        for (int i = 0; i < pages.size(); i++) {
            pages.valueAt(i).updateClock();
        }
    }
}
