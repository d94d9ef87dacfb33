package com.valmelin.weather.free.widgets;

import android.content.Context;

import com.utility.SharedPreference;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.location.Address;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which address each widget shows (kept by address id, so it survives changes to the list) and
 * the state of the widgets' refreshes. A refresh that ends without new data holds back the
 * automatic refreshes of that address for RETRY_DELAY.
 */
public class WidgetUpdater {

    private static final String KEY_WIDGET_ADDRESS = "KEY_WIDGET_ADDRESS_";
    private static final String KEY_MIN_HEIGHT_FIT = "KEY_WIDGET_MIN_HEIGHT_FIT";
    private static final long RETRY_DELAY = 30 * 60 * 1000;

    /** Widget ids whose hourly or daily list was tapped, once per tap: each tap shows the next page. */
    public static final List<String> hourlyWidgetIds = Collections.synchronizedList(new ArrayList<String>());
    public static final List<String> dailyWidgetIds = Collections.synchronizedList(new ArrayList<String>());

    private static final Map<Integer, String> refreshingWidgets = new HashMap<>();
    private static final Map<String, Boolean> refreshResults = new HashMap<>();
    private static final Map<String, Long> failedRefreshes = new HashMap<>();

    /** The index in ApplicationModules.getAddressList of the widget's address; 0 when unknown. */
    public static int getAddressIdForWidget(Context context, int appWidgetId) {
        String addressId = SharedPreference.getString(context, KEY_WIDGET_ADDRESS + appWidgetId, "");
        List<Address> addresses = ApplicationModules.getAddressList(context);
        for (int i = 0; i < addresses.size(); i++) {
            if (ApplicationModules.getAddressId(addresses.get(i)).equals(addressId)) {
                return i;
            }
        }
        return 0;
    }

    /** The id of the widget's address (see ApplicationModules.getAddressId), "" without addresses. */
    public static String getWidgetAddress(Context context, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            return "";
        }
        return ApplicationModules.getAddressId(addresses.get(getAddressIdForWidget(context, appWidgetId)));
    }

    static void setWidgetAddress(Context context, int appWidgetId, String addressId) {
        SharedPreference.setString(context, KEY_WIDGET_ADDRESS + appWidgetId, addressId);
    }

    public static void setMinHeightFit(Context context, boolean fit) {
        SharedPreference.setBoolean(context, KEY_MIN_HEIGHT_FIT, fit);
    }

    /** A refresh asked for by hand: the address's earlier result no longer holds it back. */
    public static synchronized void prepareRefresh(String addressId) {
        refreshResults.remove(addressId);
        failedRefreshes.remove(addressId);
    }

    public static synchronized void setRefreshing(int appWidgetId, String addressId) {
        refreshingWidgets.put(appWidgetId, addressId);
    }

    public static synchronized boolean isRefreshing(int appWidgetId) {
        return refreshingWidgets.containsKey(appWidgetId);
    }

    /** True unless the address is being refreshed or its last refresh brought nothing recently. */
    public static synchronized boolean shouldRefresh(String addressId) {
        Long failedAt = failedRefreshes.get(addressId);
        return !refreshingWidgets.containsValue(addressId)
                && (failedAt == null || System.currentTimeMillis() - failedAt >= RETRY_DELAY);
    }

    /** For an address without weather: the same rule as shouldRefresh. */
    public static boolean shouldFetchAddress(String addressId) {
        return shouldRefresh(addressId);
    }

    public static synchronized void showRefreshSuccess(String addressId) {
        refreshResults.put(addressId, true);
    }

    public static synchronized void showRefreshError(String addressId) {
        refreshResults.put(addressId, false);
    }

    /** The refresh of this address has ended: its widgets stop showing the loading state. */
    public static synchronized void updateWidget(String addressId) {
        refreshingWidgets.values().removeAll(Collections.singleton(addressId));
        if (!Boolean.TRUE.equals(refreshResults.remove(addressId))) {
            failedRefreshes.put(addressId, System.currentTimeMillis());
        } else {
            failedRefreshes.remove(addressId);
        }
    }
}
