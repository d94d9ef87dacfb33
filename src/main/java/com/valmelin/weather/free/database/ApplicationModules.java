/*
 * Stores app data as JSON text in shared preferences and reads it back: the famous and local city
 * lists, an index of past search results, and two weather caches. Static helpers build the user's
 * address list from the current-location setting plus Preference's saved list, and look entries up
 * by name or id. searchLocal runs on an io thread and merges matches from the past-search index,
 * the famous cities and the local cities, in that order, then reports on the main thread.
 * saveAddressSearched writes the index that searchLocal reads. clearOldDataOfHourlyWeather prunes
 * hourly entries whose time prefix has passed.
 */
package com.valmelin.weather.free.database;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.models.FamousCity;
import com.valmelin.weather.free.models.LocalCity;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;
import com.valmelin.weather.free.models.search.SearchAddress;
import com.valmelin.weather.free.models.search.SearchAddressEntity;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.utility.DataUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps city lists, past search results and weather caches as JSON strings in shared preferences.
 * The single instance is created on the first call to getInstance.
 */
public class ApplicationModules {
    /**
     * Created lazily by getInstance. The instance methods hold no other state, so each call reads
     * and writes preferences directly.
     */
    private static ApplicationModules applicationModules;
    private final static String LOCAL_CITIES = "LOCAL_CITIES_DATA";
    private final static String FAMOUS_CITIES = "FAMOUS_CITIES_DATA";
    private static final String WEATHER_DATA = "com.valmelin.weather.freeWEATHER_DATA";
    private static final String HOURLY_WEATHER_DATA_BY_TIME = "com.valmelin.weather.freeHOURLY_WEATHER_DATA_BY_TIME";
    /**
     * ADDRESS_NAME_SEARCH and ADDRESS_KEY_SEARCH each map normalized text to a result id, and
     * ADDRESS_SEARCHED maps that id to the stored result. saveAddressSearched writes all three,
     * and searchAddressHaveBeenSearchedInLocal reads them together.
     */
    private static final String ADDRESS_NAME_SEARCH = "ADDRESS_NAME_SEARCH";
    private static final String ADDRESS_KEY_SEARCH = "ADDRESS_KEY_SEARCH";
    private static final String ADDRESS_SEARCHED = "ADDRESS_SEARCHED";

    public static ApplicationModules getInstance() {
        if (applicationModules == null) {
            applicationModules = new ApplicationModules();
        }
        return applicationModules;
    }

    /**
     * Returns "CURRENT_ADDRESS" for the current-location entry and the trimmed formatted address
     * otherwise. A null address throws inside the try and yields "", while a null formatted
     * address is appended as the text "null".
     */
    public static String getAddressId(Address address) {
        try {
            StringBuilder addressId = new StringBuilder();
            if (address.isCurrentAddress) {
                addressId.append("CURRENT_ADDRESS");
            } else {
                addressId.append(address.getFormatted_address());
            }
            return addressId.toString().trim();
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return "";
    }

    /**
     * When the KEY_CURRENT_LOCATION setting is on, the current-location entry comes first,
     * followed by Preference's saved addresses in stored order. If no location is stored or it
     * lacks geometry, a placeholder with the localized label and isCurrentAddress set keeps that
     * first slot filled. Any exception gives an empty list rather than a partial one.
     */
    public static List<Address> getAddressList(Context context) {
        try {
            List<Address> mListAddress = new ArrayList<>();
            boolean isCurrentLocationEnable = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
            if (isCurrentLocationEnable) {
                Address mAddress = getCurrentAddress(context);
                if (mAddress == null || mAddress.getGeometry() == null) {
                    mAddress = new Address();
                    mAddress.setFormatted_address(context.getString(R.string.txt_current_location));
                    mAddress.isCurrentAddress = true;
                }
                mListAddress.add(mAddress);
            }
            List<Address> mListAddressSaved = Preference.getAddressList(context);
            mListAddress.addAll(mListAddressSaved);
            DebugLog.logd("mListAddress: " + mListAddress.size());
            return mListAddress;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Scans getAddressList and returns the first entry whose formatted address equals addressName
     * exactly, or the current-location entry (placeholder included) when addressName is
     * "CURRENT_ADDRESS". Entries that throw during the check, such as one with a null formatted
     * address, are skipped by the per-item catch. A result of null means no match.
     */
    public static Address getAddressByName(Context context, String addressName) {
        if (context == null || addressName == null) return null;
        List<Address> listAddress = getAddressList(context);
        if (listAddress == null || listAddress.isEmpty()) {
            return null;
        }
        for (Address address : listAddress) {
            try {
                if ((address != null && address.getFormatted_address().equals(addressName))
                        || (address != null && address.isCurrentAddress && addressName.equals("CURRENT_ADDRESS"))) {
                    return address;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Unlike getAddressByName, this matches the "CURRENT_ADDRESS" marker case-insensitively and
     * answers it from the stored location directly. It can therefore return null even though
     * getAddressList would show a placeholder. Other ids are compared exactly against each
     * formatted address.
     */
    public static Address getAddressById(Context context, String addressId) {
        if (context == null || addressId == null) return null;
        List<Address> listAddress = getAddressList(context);
        if (addressId.equalsIgnoreCase("CURRENT_ADDRESS")) {
            return getCurrentAddress(context);
        }
        if (listAddress == null || listAddress.isEmpty()) {
            return null;
        }
        for (Address obj : listAddress) {
            if (obj.getFormatted_address().equals(addressId)) {
                return obj;
            }
        }
        return null;
    }


    /**
     * Reads the Address stored under KEY_OBJECT_ADDRESS and sets its isCurrentAddress flag, which
     * getAddressId and getAddressByName rely on. It passes through a null from PreferenceHelper
     * and returns null on any exception.
     */
    public static Address getCurrentAddress(Context context) {
        try {
            Address object = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), context);
            if (object != null) {
                object.isCurrentAddress = true;
            }
            return object;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Local cities
     */
    public void insertLocalCities(Context context, List<LocalCity> localCities) {
        // A null list returns without writing, so the previous list stays. Otherwise the whole
        // list replaces what is stored, with no merge.
        if (context == null || localCities == null) {
            return;
        }
        SharedPreference.setString(context, LOCAL_CITIES, new Gson().toJson(localCities));
    }

    public void insertFamousCity(Context context, List<FamousCity> cities) {
        if (context == null || cities == null) {
            return;
        }
        String json = new Gson().toJson(cities);
        DebugLog.logd("cities: " + cities.size());
        SharedPreference.setString(context, FAMOUS_CITIES, json);
    }

    /**
     * An empty stored string (nothing saved yet) and malformed JSON both give an empty list. Only
     * JsonSyntaxException is caught here, whereas getFamousCities catches any exception.
     */
    public List<LocalCity> getLocalCities(Context context) {
        List<LocalCity> localCities = new ArrayList<>();
        if (context == null) {
            return localCities;
        }
        try {
            String listCities = SharedPreference.getString(context, LOCAL_CITIES, "");
            if (listCities.isEmpty()) {
                return localCities;
            }
            Type type = new TypeToken<List<LocalCity>>() {
            }.getType();
            return new Gson().fromJson(listCities, type);
        } catch (JsonSyntaxException ex) {
            return localCities;
        }
    }

    public List<FamousCity> getFamousCities(Context context) {
        List<FamousCity> localCities = new ArrayList<>();
        if (context == null) {
            return localCities;
        }
        try {
            String listCities = SharedPreference.getString(context, FAMOUS_CITIES, "");
            if (listCities.isEmpty()) {
                return localCities;
            }

            Type type = new TypeToken<List<FamousCity>>() {
            }.getType();
            return new Gson().fromJson(listCities, type);
        } catch (Exception ex) {
            DebugLog.loge(ex);
            return localCities;
        }
    }

    /**
     * Matches are gathered off the main thread, and the listener is called on the main thread with
     * the query passed back. Results keep source order with no de-duplication: past searches, then
     * famous cities, then local cities. A failure reaches the error handler, which reports an
     * empty list through onSuccess, so the listener has no separate error path.
     */
    @SuppressLint("CheckResult")
    public void searchLocal(Context context, final String addressSearch, SearchLocalListener localListener) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                List<Address> mListAddress = new ArrayList<>();
                //Search address have been searched
                searchAddressHaveBeenSearchedInLocal(context, addressSearch, mListAddress);
                //Search Famous City List
                List<FamousCity> mFamousCity = getFamousCities(context);
                //Local City List
                List<LocalCity> mLocalCity = getLocalCities(context);

                // Each famous city whose search_name contains the normalized query at the start of
                // a word becomes an Address built from its stored name and coordinates.
                for (int i = 0; i < mFamousCity.size(); i++) {
                    if (isMatch(mFamousCity.get(i).search_name, WeatherUtils.normalizeText(addressSearch))) {
                        Address address = new Address();
                        Location location = new Location(mFamousCity.get(i).latitude, mFamousCity.get(i).longitude);
                        address.setFormatted_address(mFamousCity.get(i).address_name);
                        Geometry geometry = new Geometry(location);
                        address.setGeometry(geometry);
                        mListAddress.add(address);
                    }
                }

                for (int i = 0; i < mLocalCity.size(); i++) {
                    if (isMatch(mLocalCity.get(i).search_name, WeatherUtils.normalizeText(addressSearch))) {
                        Address address = new Address();
                        Location location = new Location(mLocalCity.get(i).latitude, mLocalCity.get(i).longitude);
                        address.setFormatted_address(mLocalCity.get(i).address_name);
                        Geometry geometry = new Geometry(location);
                        address.setGeometry(geometry);
                        mListAddress.add(address);
                    }
                }
                emitter.onNext(mListAddress);
            } catch (Exception ex) {
                DebugLog.loge(ex);
                emitter.onError(ex);
            }

            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (localListener != null) {
                        localListener.onSuccess(addressSearch, (List<Address>) result);
                    }
                }, throwable -> {
                    if (localListener != null) {
                        localListener.onSuccess(addressSearch, new ArrayList<>());
                    }
                });
    }

    /**
     * Finds past-search ids by matching the query against the keys of both the name map and the
     * search-key map. The HashSet makes an id reached through both count once, and its iteration
     * order sets the order of these results. Each id is then resolved in ADDRESS_SEARCHED, and an
     * id with no stored entry throws JSONException and is skipped. Malformed stored JSON ends the
     * search silently, keeping whatever was already added.
     */
    private void searchAddressHaveBeenSearchedInLocal(Context context, String addressName, List<Address> addressList) {
        try {
            JSONObject rootData = getAddressSearched(context);
            HashSet<String> hashSet = new HashSet<>();
            String mapNameSearch = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
            String mapKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");
            JSONObject jsonNameSearch = new JSONObject(mapNameSearch);
            JSONObject mapKeySearchJson = new JSONObject(mapKeySearch);

            Iterator<String> iterator = jsonNameSearch.keys();

            while (iterator.hasNext()) {
                String key = iterator.next();
                if (isMatch(key, WeatherUtils.normalizeText(addressName))) {
                    hashSet.add(jsonNameSearch.getString(key));
                }
            }

            iterator = mapKeySearchJson.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (isMatch(key, WeatherUtils.normalizeText(addressName))) {
                    hashSet.add(mapKeySearchJson.getString(key));
                }
            }

            DebugLog.loge("hashSet: " + hashSet);
            for (String key : hashSet) {
                try {
                    Type type = new TypeToken<SearchAddressEntity>() {
                    }.getType();
                    SearchAddressEntity searchAddressEntity = new Gson().fromJson(String.valueOf(rootData.getJSONObject(key)), type);
                    Address address = new Address();
                    Location location = new Location(searchAddressEntity.latitude, searchAddressEntity.longitude);
                    address.setFormatted_address(searchAddressEntity.address_name);
                    Geometry geometry = new Geometry(location);
                    address.setGeometry(geometry);
                    addressList.add(address);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Matches when subItem appears at the start of source or right after a space, ignoring case.
     * For example, source "new york" with subItem "york" tests " new york" for " york" and
     * matches, while "ork" does not. subItem is trimmed but source is not. An empty or blank
     * subItem gives the pattern " ", which every prefixed source contains.
     */
    private boolean isMatch(String source, String subItem) {
        String pattern = " " + subItem.toLowerCase().trim();
        source = " " + source.toLowerCase();
        return source.contains(pattern);
    }

    /**
     * Returns null when either argument is null, so callers must check before subscribing.
     * Otherwise the Observable writes nothing until it is subscribed, and with no scheduler set it
     * runs on the subscribing thread. When results is null it emits true without writing.
     */
    public Observable saveAddressSearched(Context context, SearchAddress searchAddress) {
        if (context == null || searchAddress == null) {
            return null;
        }
        return Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                if (searchAddress.results != null) {
                    String addressSearchedJson = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");
                    String mapNameSearch = SharedPreference.getString(context, ADDRESS_NAME_SEARCH, "{}");
                    String mapKeySearch = SharedPreference.getString(context, ADDRESS_KEY_SEARCH, "{}");

                    JSONObject rootData = new JSONObject(addressSearchedJson);
                    JSONObject jsonNameSearch = new JSONObject(mapNameSearch);
                    JSONObject mapKeySearchJson = new JSONObject(mapKeySearch);

                    for (int i = 0; i < searchAddress.results.size(); i++) {
                        String resultItemString = new Gson().toJson(searchAddress.results.get(i));
                        StringBuilder addressId = new StringBuilder();
                        // The id joins latitude, "ll" and longitude, so latitude 40.7 and
                        // longitude -74.0 give "40.7ll-74.0". A later result at the same
                        // coordinates replaces the earlier one.
                        addressId.append(searchAddress.results.get(i).latitude)
                                .append("ll")
                                .append(searchAddress.results.get(i).longitude);

                        rootData.put(addressId.toString().trim(), new JSONObject(resultItemString));
                        jsonNameSearch.put(WeatherUtils.normalizeText(searchAddress.results.get(i).address_name), addressId.toString().trim());
                        // The search key is the same on every pass, so after the loop it points
                        // only to the last result's id.
                        mapKeySearchJson.put(WeatherUtils.normalizeText(searchAddress.key), addressId.toString().trim());
                    }

                    DebugLog.logd("rootData: " + rootData);
                    DebugLog.logd("mapAddressName: " + jsonNameSearch);
                    DebugLog.logd("mapKeySearch: " + mapKeySearchJson);

                    // The three keys are written only after every put succeeded, so an exception
                    // while building leaves all stored data unchanged.
                    SharedPreference.setString(context, ADDRESS_SEARCHED, rootData.toString());
                    SharedPreference.setString(context, ADDRESS_NAME_SEARCH, jsonNameSearch.toString());
                    SharedPreference.setString(context, ADDRESS_KEY_SEARCH, mapKeySearchJson.toString());
                }

                emitter.onNext(true);
            } catch (Exception ex) {
                ex.printStackTrace();
                emitter.onError(ex);
            }

            emitter.onComplete();
        });
    }


    /**
     * Gives an empty object for a null context or unreadable data, so callers can query it without
     * null checks.
     */
    private JSONObject getAddressSearched(Context context) {
        if (context == null) return new JSONObject();
        try {
            String addressSearchJsonString = SharedPreference.getString(context, ADDRESS_SEARCHED, "{}");

            return new JSONObject(addressSearchJsonString);
        } catch (Exception ignored) {

        }

        return new JSONObject();
    }


    /**
     * searchLocal calls this on the main thread with the original query and the merged results, or
     * with an empty list when the search failed.
     */
    public interface SearchLocalListener {
        void onSuccess(String addressSearch, List<Address> listAddressSearched);
    }


    /**
     * Stores the entity as a Gson JSON string under key, inside one JSON object kept at
     * WEATHER_DATA, so each save rewrites the whole cache. It sets the passed entity's updated
     * time to the current milliseconds before serializing, which changes the caller's object.
     * OutOfMemoryError is caught as well as exceptions, and either failure only logs.
     */
    public void saveWeatherData(Context context, String key, WeatherEntity weatherData) {
        if (context == null || weatherData == null) return;

        try {
            String dataJson = SharedPreference.getString(context, WEATHER_DATA, "{}");
            JSONObject rootData = new JSONObject(dataJson);
            DebugLog.loge("saveWeatherData: " + key);
            weatherData.setUpdatedTime(System.currentTimeMillis());
            rootData.put(key, new Gson().toJson(weatherData));
            SharedPreference.setString(context, WEATHER_DATA, rootData.toString());
        } catch (Exception ex) {
            DebugLog.loge(ex);
        } catch (OutOfMemoryError e) {
            DebugLog.loge(e);
        }
    }

    public WeatherEntity getWeatherData(Context context, String key) {
        if (context == null) return null;

        try {
            String dataJson = SharedPreference.getString(context, WEATHER_DATA, "{}");

            JSONObject rootData = new JSONObject(dataJson);
            if (rootData.has(key)) {
                DebugLog.logd("Exist data for: " + key);
                return DataUtils.parserObject(String.valueOf(rootData.get(key)), WeatherEntity.class);
            } else {
                return null;
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        } catch (OutOfMemoryError e) {
            DebugLog.loge(e);
        }
        return null;
    }


    /**
     * Entries are keyed by time and key joined with "_", so time 3600 with key "k" becomes
     * "3600_k". Each entry is stored as a JSON object, which clearOldDataOfHourlyWeather expects
     * when it copies entries. A time whose text is not a plain integer fails to parse there, and
     * that entry is dropped.
     */
    public void saveHourlyWeatherData(Context context, Object time, String key, WeatherEntity weatherData) {
        if (context == null || weatherData == null) return;

        try {
            String dataJson = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
            JSONObject rootData = new JSONObject(dataJson);
            key = time + "_" + key;
            DebugLog.logd("saveWeatherData: " + key);
            String jsonString = new Gson().toJson(weatherData);
            rootData.put(key, new JSONObject(jsonString));
            SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, rootData.toString());
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Rebuilds the same time_key string, so time must print the same text as when the entry was
     * saved. A missing entry or any failure gives null.
     */
    public WeatherEntity getHourlyWeatherData(Context context, Object time, String key) {
        if (context == null) return null;
        try {
            String dataJson = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
            JSONObject rootData = new JSONObject(dataJson);
            key = time + "_" + key;
            if (rootData.has(key)) {
                DebugLog.logd("Exist data for: " + key);
                Type type = new TypeToken<WeatherEntity>() {
                }.getType();
                return new Gson().fromJson(String.valueOf(rootData.get(key)), type);
            }

            return null;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Copies into a new object only the entries whose time prefix times 1000 is not earlier than
     * WeatherUtils.getCurrentTime(), then replaces the stored object. For example, "3600_k"
     * survives only if 3600000 is at least the current time. Keys that fail to split or parse, and
     * values that are not JSON objects, are left out of the copy and so deleted. Runs on an io
     * thread, and the outcome is only logged.
     */
    @SuppressLint("CheckResult")
    public void clearOldDataOfHourlyWeather(Context context) {
        Observable.create((ObservableOnSubscribe<Object>) emitter -> {
            try {
                String dataJson = SharedPreference.getString(context, HOURLY_WEATHER_DATA_BY_TIME, "{}");
                JSONObject rootData = new JSONObject(dataJson);
                JSONObject newRootData = new JSONObject();
                Iterator<String> iterator = rootData.keys();
                long currentTime = WeatherUtils.getCurrentTime();
                while (iterator.hasNext()) {
                    try {
                        String key = iterator.next();
                        // Keys start with the time in seconds, followed by "_"
                        String[] array = key.split("\\_");
                        long data = Long.parseLong(array[0]);
                        data = data * 1000;
                        if (data >= currentTime) {
                            newRootData.put(key, rootData.getJSONObject(key));
                        } else {
                            DebugLog.loge("Remove old data: " + key);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                SharedPreference.setString(context, HOURLY_WEATHER_DATA_BY_TIME, newRootData.toString());
                emitter.onNext(true);
            } catch (Exception ex) {
                DebugLog.loge(ex);
                emitter.onError(ex);
            }
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {
                    DebugLog.loge("success: " + success);
                }, throwable -> {
                    DebugLog.loge(throwable.getMessage());
                });
    }

}
