/*
 * Holds the radar screen's list of saved addresses that have coordinates, plus a wrap-around index
 * into it. It pushes the selected address, and whether navigation arrows are needed, to the
 * attached view. start or loadAddress must run first, since only they fill the list. While no view
 * is attached, calls still move the index but show nothing.
 */
package com.valmelin.weather.free.activities.radar;

import android.content.Context;

import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.location.Address;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the radar screen's place in the saved address list (the addresses that have coordinates)
 * and tells the view which address to show.
 */
public class RadarPresenter {

    private final Context context;
    private final String addressId;
    private RadarView view;
    /**
     * Replaced on each reload; addresses without geometry or a location are left out, so every
     * entry has coordinates.
     */
    private List<Address> addresses = new ArrayList<>();
    /**
     * Kept below addresses.size(), except that it is 0 while the list is empty.
     */
    private int index = 0;

    public RadarPresenter(Context context, String addressId) {
        this.context = context;
        this.addressId = addressId;
    }

    public void attachView(RadarView view) {
        this.view = view;
    }

    public void detachView() {
        this.view = null;
    }

    /** Shows the address with the id given at construction, else the first one. */
    public void start() {
        reloadList();
        index = 0;
        for (int i = 0; i < addresses.size(); i++) {
            // Ids are compared ignoring case; if none matches, index stays 0, the first address.
            if (ApplicationModules.getAddressId(addresses.get(i)).equalsIgnoreCase(addressId)) {
                index = i;
                break;
            }
        }
        showCurrent();
    }

    public void nextAddress() {
        if (addresses.isEmpty()) return;
        // Wraps around: with 3 addresses, index 2 moves to 0.
        index = (index + 1) % addresses.size();
        showCurrent();
    }

    public void previousAddress() {
        if (addresses.isEmpty()) return;
        // Adding size before % keeps the result non-negative: with 3 addresses, index 0 becomes (0
        // - 1 + 3) % 3 = 2.
        index = (index - 1 + addresses.size()) % addresses.size();
        showCurrent();
    }

    /** Re-reads the saved list and shows the address with that name, else keeps the position. */
    public void loadAddress(String name) {
        reloadList();
        for (int i = 0; i < addresses.size(); i++) {
            // An exact, case-sensitive name match, unlike the id match in start.
            if (addresses.get(i).getFormatted_address().equals(name)) {
                index = i;
                break;
            }
        }
        // The reloaded list may be shorter than before; an index past its end falls back to the
        // first address.
        if (index >= addresses.size()) {
            index = 0;
        }
        showCurrent();
    }

    public String getCurrentAddressName() {
        // Null while the list is empty.
        if (index < addresses.size()) {
            return addresses.get(index).getFormatted_address();
        }
        return null;
    }

    private void reloadList() {
        addresses = new ArrayList<>();
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                addresses.add(address);
            }
        }
    }

    private void showCurrent() {
        if (view == null) return;
        // The arrows show only when there is another address to move to.
        view.setNavigationArrowsVisible(addresses.size() > 1);
        if (index < addresses.size()) {
            view.onAddressChanged(addresses.get(index));
        }
    }
}
