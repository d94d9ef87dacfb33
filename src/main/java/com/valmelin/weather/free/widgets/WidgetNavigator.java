/*
 * Moves a widget forward or backward through ApplicationModules' address list, stores the new
 * address's id through WidgetUpdater and redraws only that widget. It also resolves an index to an
 * address for drawing, storing it as the widget's choice, and reads the cached weather for an
 * address by its id.
 */
package com.valmelin.weather.free.widgets;

import android.content.Context;

import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.utils.WeatherUtils;

import java.util.List;

/**
 * Moves a widget through the saved addresses (the list wraps round) and reads its cached weather.
 */
public class WidgetNavigator {

    public void next(Context context, int appWidgetId, Class providerClass) {
        move(context, appWidgetId, providerClass, 1);
    }

    public void previous(Context context, int appWidgetId, Class providerClass) {
        move(context, appWidgetId, providerClass, -1);
    }

    private void move(Context context, int appWidgetId, Class providerClass, int step) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            return;
        }
        // The stored id is turned back into a list index, which is 0 if that id is no longer in
        // the list, so the move then starts from the first address.
        int index = WidgetUpdater.getAddressIdForWidget(context, appWidgetId);
        // Adding the size before the modulo keeps the index non-negative when stepping back. With
        // 3 addresses, index 0 and step −1 give (0 − 1 + 3) % 3 = 2, the last address, and index 2
        // with step +1 gives 0.
        index = (index + step + addresses.size()) % addresses.size();
        // Storing the id rather than the index keeps the widget on its address if the list is
        // reordered.
        WidgetUpdater.setWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(addresses.get(index)));
        // Only this widget is redrawn, through the given provider class.
        WeatherUtils.redrawWidgets(context, providerClass, new int[]{appWidgetId});
    }

    /** The address at index (the first when out of range), kept as the widget's; null without addresses. */
    public Address getAddressForWidget(Context context, int index, int appWidgetId) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses.isEmpty()) {
            return null;
        }
        Address address = addresses.get(index >= 0 && index < addresses.size() ? index : 0);
        WidgetUpdater.setWidgetAddress(context, appWidgetId, ApplicationModules.getAddressId(address));
        return address;
    }

    public WeatherEntity getWeatherEntity(Context context, Address address) {
        // The weather is looked up by the same address id that the widget stores.
        return ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
    }
}
