/*
 * Turns a Location from the intent into a readable address and sends it to the ResultReceiver also
 * passed in the intent. Reverse geocoding asks for one match; its lines are joined into a full
 * form and a short form of the last two lines, the form chosen by the full-address setting is sent
 * with code 0, and both are cached by coordinates. When geocoding gives nothing or fails, the
 * cache is searched instead, sending code 1 with a message if there is no match.
 */
package com.valmelin.weather.free.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.valmelin.weather.free.models.GeoPlace;
import com.valmelin.weather.free.utils.FamousCityStore;
import com.valmelin.weather.free.utils.WeatherUtils;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    /**
     * Taken from the intent on each request and used by sendResult.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Location location = intent.getParcelableExtra("com.valmelin.weather.free.LOCATION_DATA_EXTRA");

            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                // Receiver that gets the result
                resultReceiver = intent.getParcelableExtra("com.valmelin.weather.free.RECEIVER");


                List<Address> addressList = null;
                try {
                    // I/O and argument failures are swallowed, leaving the list null so the cache
                    // is used.
                    addressList = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException e) {
                } catch (IllegalArgumentException e) {
                }

                // Coordinates become keys with at most four decimals, e.g. 10.123456 gives
                // "10.1235"; saving and lookup format the same way, so keys match.
                DecimalFormat f = new DecimalFormat("#.####");

                if (addressList == null || addressList.size() == 0) {
                    // fall back to an address stored for these coordinates
                    lookupCachedAddress(location);
                } else {
                    Address address = addressList.get(0);

                    ArrayList<String> addressFragment = new ArrayList<>();
                    ArrayList<String> shortAdd = new ArrayList<>();

                    try {
                        // Every address line from index 0; with no lines the maximum index is -1
                        // and nothing is added.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragment.add(address.getAddressLine(i));
                        }

                    } catch (Exception e) {

                    }
                    // The short form is the last two lines; with two lines or fewer it is all of
                    // them.
                    if (addressFragment.size() > 2) {
                        shortAdd.add(addressFragment.get(addressFragment.size() - 2));
                        shortAdd.add(addressFragment.get(addressFragment.size() - 1));
                    } else {
                        shortAdd.addAll(addressFragment);
                    }

                    // store data
                    String fullAddress = TextUtils.join(", ", addressFragment);
                    String shortAddress = TextUtils.join(", ", shortAdd);

                    // The full-address setting picks which form the caller gets; both forms are
                    // cached.
                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        sendResult(0, shortAddress);
                    } else {
                        sendResult(0, fullAddress);
                    }


                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = f.format(location.getLatitude());
                    geoPlace.longitude = f.format(location.getLongitude());
                    geoPlace.full_address_name = fullAddress;
                    geoPlace.short_address_name = shortAddress;
                    // Saved after the result is sent, so a later run at the same rounded
                    // coordinates can answer without the geocoder.
                    FamousCityStore.save(this, geoPlace);
                }
            } catch (Exception se) {
                // Any other failure in the geocoding path falls back to the cache; anything the
                // fallback throws, such as with no location extra, reaches the outer catch and no
                // result is sent.
                lookupCachedAddress(location);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Answers from the cache: the short or full stored name per the setting with code 0, else code
     * 1 with a fixed message.
     */
    private void lookupCachedAddress(Location location) {
        // look up an address stored for these coordinates
        DecimalFormat f = new DecimalFormat("#.####");
        GeoPlace cachedAddress = FamousCityStore.find(this, f.format(location.getLatitude()),
                f.format(location.getLongitude()));

        if (cachedAddress != null) {

            if (!WeatherUtils.isFullAddressEnabled(this)) {
                sendResult(0, cachedAddress.short_address_name);
            } else {
                sendResult(0, cachedAddress.full_address_name);
            }
        } else {
            sendResult(1, "No address found");
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void sendResult(int resultCode, String message) {
        // The message goes under RESULT_DATA_KEY; the caller reads the code to tell 0, an address,
        // from 1, none found.
        Bundle bundle = new Bundle();
        bundle.putString("com.valmelin.weather.free.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
