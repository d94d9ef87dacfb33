package com.valmelin.weather.free.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.FamousCity;
import com.valmelin.weather.free.models.GeoPlace;

import org.json.JSONObject;

import java.util.List;

/**
 * Stored places: the famous cities of the local search, the reverse-geocoded addresses by their
 * coordinates (as the callers round them, to four decimals), and the country found by IP.
 */
public class FamousCityStore {
    private static final String GEO_PLACES = "GEO_PLACES_DATA";
    private static final String KEY_COUNTRY = "KEY_COUNTRY_BY_IP";

    /**
     * Stores the cities of a JSON list (address_name, latitude, longitude) in ApplicationModules,
     * each with its normalized search name.
     */
    public static void saveFamousCities(Context context, String json) {
        try {
            List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
            }.getType());
            if (cities == null) return;
            for (FamousCity city : cities) {
                city.search_name = WeatherUtils.normalizeText(city.address_name);
            }
            ApplicationModules.getInstance().insertFamousCity(context, cities);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Keeps a place under its coordinates; a later place with the same coordinates replaces it.
     */
    public static void save(Context context, GeoPlace place) {
        if (context == null || place == null) return;
        try {
            JSONObject places = new JSONObject(SharedPreference.getString(context, GEO_PLACES, "{}"));
            places.put(key(place.latitude, place.longitude), new JSONObject(new Gson().toJson(place)));
            SharedPreference.setString(context, GEO_PLACES, places.toString());
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * The place kept for these coordinates, or null.
     */
    public static GeoPlace find(Context context, String latitude, String longitude) {
        if (context == null) return null;
        try {
            JSONObject places = new JSONObject(SharedPreference.getString(context, GEO_PLACES, "{}"));
            JSONObject place = places.optJSONObject(key(latitude, longitude));
            return place == null ? null : new Gson().fromJson(place.toString(), GeoPlace.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    public static void saveCountry(Context context, String country) {
        if (context == null || country == null) return;
        SharedPreference.setString(context, KEY_COUNTRY, country);
    }

    private static String key(String latitude, String longitude) {
        return latitude + "_" + longitude;
    }
}
