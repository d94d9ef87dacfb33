/*
 * The radar screen's contract: overlay choice, drawer menu selection, base view behaviour, address
 * change and arrow visibility.
 */
package com.valmelin.weather.free.activities.radar;

import com.valmelin.weather.free.base.BaseView;
import com.valmelin.weather.free.fragments.NavigationMenuRadar;
import com.valmelin.weather.free.models.location.Address;

public interface RadarView extends RadarTypeListener, BaseView, NavigationMenuRadar.OnMenuSelectListener {
    void onAddressChanged(Address address);

    void setNavigationArrowsVisible(boolean visible);
}
