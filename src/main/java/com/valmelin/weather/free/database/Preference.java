/*
 * Keeps the user's saved addresses as one Gson JSON array under WEATHER_LIST in a private
 * preferences file. Every change reads the whole list, edits the copy and writes it back with a
 * synchronous commit, after which saveDataBase calls WeatherUtils.notifyAddressListChanged.
 * ApplicationModules.getAddressList places this list after the current-location entry.
 */
package com.valmelin.weather.free.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Preference {
    public static final String PREFS_NAME = "com.droidteam.weather.WEATHER_APP";
    public static final String WEATHER_LIST = "WEATHER_LIST";

    public static void saveDataBase(Context context, List<Address> addresses) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        String json = gson.toJson(addresses);
        editor.putString(WEATHER_LIST, json);
        editor.commit();
        WeatherUtils.notifyAddressListChanged(context);
    }

    public static void saveAddress(Context context, Address address) {
        List<Address> addressList = getAddressList(context);
        if (addressList == null) {
            addressList = new ArrayList<>();
        }
        addressList.add(address);
        saveDataBase(context, addressList);
        WeatherUtils.notifyAddressListChanged(context);
    }

    /**
     * index counts within this saved list only, without the current-location entry that
     * ApplicationModules.getAddressList may put first. An out-of-range index throws
     * IndexOutOfBoundsException.
     */
    public static void removeDataBase(Context context, int index) {
        List<Address> addressList = getAddressList(context);
        if (addressList != null) {
            addressList.remove(index);
            saveDataBase(context, addressList);
        }
        WeatherUtils.notifyAddressListChanged(context);
    }

    /**
     * Removes only the first entry whose formatted address equals addressName, and writes the list
     * back even when nothing matched.
     */
    public static void removeAddressInDB(Context context, String addressName) {
        List<Address> addressList = getAddressList(context);
        if (addressList != null) {
            for (int i = 0; i < addressList.size(); i++) {
                if (addressList.get(i).getFormatted_address().equals(addressName)) {
                    addressList.remove(i);
                    break;
                }
            }
            saveDataBase(context, addressList);
        }
    }


    public static ArrayList<Address> getAddressList(Context context) {
        SharedPreferences settings;
        settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings.contains(WEATHER_LIST)) {

            String json = settings.getString(WEATHER_LIST, null);
            Gson gson = new Gson();
            Address[] addresses = gson.fromJson(json,
                    Address[].class);
            // Arrays.asList returns a fixed-size list, so it is copied into an ArrayList that
            // callers can add to and remove from.
            List<Address> fixedSizeList = Arrays.asList(addresses);
            return new ArrayList<>(fixedSizeList);
        }
        return new ArrayList<>();
    }
}
