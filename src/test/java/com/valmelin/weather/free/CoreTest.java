/*
 * Robolectric tests of the app's core. They cover weather, IP, geocoding and failing requests
 * against a local server, the weather cache and its hourly cleanup, the local address search, and
 * text-backed settings. One server is started before the class and stopped after it, so every test
 * shares it. Answers arrive asynchronously, so tests wait through idleUntil until the expected
 * callbacks have filled an Answers or a list.
 */
package com.valmelin.weather.free;

import android.content.Context;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.LocationNetwork;
import com.valmelin.weather.free.models.address.Components;
import com.valmelin.weather.free.models.address.CurrentLocation;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.search.SearchAddress;
import com.valmelin.weather.free.models.search.SearchAddressEntity;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.network.ApiRequestTask;
import com.valmelin.weather.free.network.ApiUrls;
import com.valmelin.weather.free.network.IpLocationRequester;
import com.valmelin.weather.free.network.RequestType;
import com.valmelin.weather.free.network.WeatherCallback;
import com.valmelin.weather.free.network.WeatherRequest;
import com.valmelin.weather.free.utils.FamousCityStore;
import com.valmelin.weather.free.utils.WeatherUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.valmelin.weather.free.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Core: requests to the stand-in server, stored weather, the local search and the settings. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private static StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs once before any test, so the server port stays the same for the whole class.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        // Runs after the last test even if tests failed, freeing the port.
        server.stop();
    }

    /** Collects the answers of WeatherCallback, and the Volley errors when it is asked. */
    static class Answers implements WeatherCallback, Response.ErrorListener {
        /**
         * Synchronized so idleUntil's condition can read the map while callbacks put into it. It
         * is keyed by RequestType, so a second answer of the same type replaces the first.
         */
        final Map<RequestType, String> results = Collections.synchronizedMap(new HashMap<>());
        /**
         * Entries are "TYPE code" from the callback or "volley" from Volley, so tests compare them
         * as plain text.
         */
        final List<String> errors = new ArrayList<>();

        @Override public void onWeatherResult(RequestType type, String result, String url) {
            results.put(type, result);
        }

        @Override public void onWeatherError(RequestType type, int code, String message) {
            errors.add(type + " " + code);
        }

        /**
         * A failed request reaches this listener instead of onWeatherError when the callback is
         * also an ErrorListener, as the failure test checks.
         */
        @Override public void onErrorResponse(VolleyError error) {
            errors.add("volley");
        }
    }

    @Test
    public void weatherOfTwoCitiesIsParsedAndCached() {
        Answers paris = new Answers();
        Answers sydney = new Answers();
        // No type is given, so the answer is stored under WEATHER_REQUEST; the Sydney request is
        // tagged NOTIFI_WEATHER, so the two never collide in one map.
        new WeatherRequest(paris).fetchWeather(48.8566, 2.3522, 0);
        new WeatherRequest(RequestType.NOTIFI_WEATHER, sydney).fetchWeather(-33.87, 151.21, -1);
        // Each map holds one type, so a total of 2 means both answers have arrived.
        idleUntil(() -> paris.results.size() + sydney.results.size() == 2);

        WeatherEntity a = WeatherUtils.parseWeatherEntity(paris.results.get(RequestType.WEATHER_REQUEST));
        WeatherEntity b = WeatherUtils.parseWeatherEntity(sydney.results.get(RequestType.NOTIFI_WEATHER));
        assertEquals("Europe/Paris", a.getTimezone());
        assertEquals("Australia/Sydney", b.getTimezone());
        // Different temperatures show that each coordinate pair got its own answer rather than one
        // shared response.
        assertNotEquals(a.getCurrently().getTemperature(), b.getCurrently().getTemperature(), 0.001);
        assertEquals(8, a.getDaily().getData().size());
        assertEquals(24, a.getHourly().getData().size());
        // The moon phase and offset are kept as strings; these parses fail the test with an
        // exception if the server's values are not numeric.
        Double.parseDouble(a.getDaily().getData().get(0).getMoonPhase());
        Float.parseFloat(b.getOffset());

        ApplicationModules store = ApplicationModules.getInstance();
        // The cache is keyed by the name passed in, so "Rome", never saved, reads back as null.
        store.saveWeatherData(context, "Paris", a);
        store.saveWeatherData(context, "Sydney", b);
        WeatherEntity cached = store.getWeatherData(context, "Paris");
        assertEquals(a.getCurrently().getTemperature(), cached.getCurrently().getTemperature(), 0);
        // The store stamps an update time on saving; the parsed entity had none to copy.
        assertTrue(cached.getUpdatedTime() > 0);
        assertEquals("Australia/Sydney", store.getWeatherData(context, "Sydney").getTimezone());
        assertNull(store.getWeatherData(context, "Rome"));
        // JSON without weather fields parses to null, not to an empty entity.
        assertNull(WeatherUtils.parseWeatherEntity("{\"error\":\"not found\"}"));
    }

    @Test
    public void ipLookupGivesLocationNetwork() {
        Answers answers = new Answers();
        IpLocationRequester requester = new IpLocationRequester(answers);
        requester.request(context);
        // The flag is set synchronously by request and cleared only when the answer comes, which
        // is why it is checked before and after the wait.
        assertTrue(requester.isRequesting());
        idleUntil(() -> !answers.results.isEmpty());
        assertFalse(requester.isRequesting());
        LocationNetwork network = new Gson().fromJson(answers.results.get(RequestType.CURRENT_LOCATION_IP), LocationNetwork.class);
        // 127.0.0.1 is in the loopback range of the server's data file
        assertEquals("Hanoi", network.getCity());
        assertEquals("Vietnam", network.getCountry());
        assertEquals(21.03, network.getLatitude(), 0.01);
    }

    @Test
    public void reverseGeocodingParsesIntoCurrentLocation() {
        Answers answers = new Answers();
        // Reverse geocoding goes through the generic ApiRequestTask, and the answer is tagged
        // ADDRESS_DETAILS.
        new ApiRequestTask().request(ApiUrls.getAddressUrl(48.86, 2.34), "tag", true, answers, RequestType.ADDRESS_DETAILS);
        idleUntil(() -> !answers.results.isEmpty());
        CurrentLocation location = new Gson().fromJson(answers.results.get(RequestType.ADDRESS_DETAILS), CurrentLocation.class);
        assertTrue(location.getResults().get(0).getFormatted_address().startsWith("Paris"));
        List<String> countries = new ArrayList<>();
        // Collects every component typed "country", so the assertion also proves there is exactly
        // one.
        for (Components c : location.getResults().get(0).address_components) {
            if (c.types.contains("country")) countries.add(c.long_name);
        }
        assertEquals(Collections.singletonList("France"), countries);
    }

    @Test
    public void failedRequestReachesTheErrorListenerOrElseTheCallback() {
        // The base URL is static and shared with every other test, so it is saved here and
        // restored in finally.
        String base = AppConfig.apiBaseUrl;
        Answers listener = new Answers();
        List<String> plain = new ArrayList<>();
        try {
            // Appending a path sends both requests to a route the server answers with 404.
            AppConfig.apiBaseUrl = base + "/missing";
            new WeatherRequest(listener).fetchWeather(1, 2, 0);
            new WeatherRequest(new WeatherCallback() {
                @Override public void onWeatherResult(RequestType type, String result, String url) {
                    plain.add(result);
                }

                @Override public void onWeatherError(RequestType type, int code, String message) {
                    plain.add(type + " " + code);
                }
            }).fetchWeather(1, 2, 0);
            // Waits for both failures; the callbacks may arrive in any order.
            idleUntil(() -> listener.errors.size() == 1 && plain.size() == 1);
        } finally {
            AppConfig.apiBaseUrl = base;
        }
        // The callback that is also an ErrorListener gets only Volley's error and no
        // onWeatherError entry.
        assertEquals(Collections.singletonList("volley"), listener.errors);
        // A callback without ErrorListener gets onWeatherError with the request type and the HTTP
        // status.
        assertEquals("WEATHER_REQUEST 404", plain.get(0));
        assertTrue(listener.results.isEmpty());
    }

    /**
     * Runs the asynchronous local search and returns the first list delivered to its callback.
     */
    private List<Address> searchLocal(String text) {
        List<List<Address>> found = new ArrayList<>();
        ApplicationModules.getInstance().searchLocal(context, text, (search, list) -> found.add(list));
        idleUntil(() -> !found.isEmpty());
        return found.get(0);
    }

    private static List<String> names(List<Address> list) {
        List<String> names = new ArrayList<>();
        for (Address address : list) names.add(address.getFormatted_address());
        return names;
    }

    @Test
    public void searchLocalFindsFamousCityAndSavedSearchByWordStart() {
        // Before the famous-city list is stored, the search has nothing to match.
        assertTrue(searchLocal("paulo").isEmpty());

        FamousCityStore.saveFamousCities(context, WeatherUtils.readAssetFile(context, "Famous_Cities"));
        // "Sao" finds "São Paulo", so matching ignores the accent.
        List<Address> found = searchLocal("Sao");
        assertEquals(Collections.singletonList("São Paulo, Brazil"), names(found));
        assertEquals(-23.55, found.get(0).getGeometry().getLocation().getLat(), 0.01);
        assertEquals(Collections.singletonList("São Paulo, Brazil"), names(searchLocal("paulo")));
        // "aulo" is inside a word and matches nothing, while "paulo" starts a word and matches.
        assertTrue(searchLocal("aulo").isEmpty());

        SearchAddressEntity result = new SearchAddressEntity();
        result.address_name = "Springfield, Illinois";
        result.latitude = 39.78;
        result.longitude = -89.65;
        SearchAddress searched = new SearchAddress();
        searched.key = "spring";
        searched.results = Collections.singletonList(result);
        // blockingSubscribe waits until the save completes, so the search that follows can see it.
        ApplicationModules.getInstance().saveAddressSearched(context, searched).blockingSubscribe();
        // The saved search is found by a word of its result's name, "Illinois", not by its key
        // "spring".
        assertEquals(Collections.singletonList("Springfield, Illinois"), names(searchLocal("Illinois")));
    }

    @Test
    public void clearOldHourlyDataKeepsOnlyFutureKeys() {
        ApplicationModules store = ApplicationModules.getInstance();
        // An entity with only a time zone is enough, since only the keys are tested.
        WeatherEntity entity = new Gson().fromJson("{\"timezone\":\"Asia/Tokyo\"}", WeatherEntity.class);
        long now = System.currentTimeMillis() / 1000;
        // Hourly entries are keyed by a time in seconds plus a name; one key is two hours in the
        // past and one two hours ahead.
        store.saveHourlyWeatherData(context, now - 7200, "home", entity);
        store.saveHourlyWeatherData(context, now + 7200, "home", entity);
        store.clearOldDataOfHourlyWeather(context);
        // Polls because the clearing may finish after the call returns; the past key must end up
        // null.
        idleUntil(() -> store.getHourlyWeatherData(context, now - 7200, "home") == null);
        assertNotNull(store.getHourlyWeatherData(context, now + 7200, "home"));
    }

    @Test
    public void preferenceAddsAndRemovesByName() {
        Address home = new Address();
        home.setFormatted_address("Home");
        Address work = new Address();
        work.setFormatted_address("Work");
        Preference.saveAddress(context, home);
        Preference.saveAddress(context, work);
        // Removal matches the formatted address, so only "Work" is left.
        Preference.removeAddressInDB(context, "Home");
        assertEquals(Collections.singletonList("Work"), names(Preference.getAddressList(context)));
    }

    @Test
    public void booleansAreKeptAsText() {
        // A boolean is saved as the text "true", so the string getter reads it back unchanged.
        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context));
        assertTrue(PreferenceHelper.isLockScreenEnable(context));
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
        // getBooleanSPR reads the texts "false" and "true" written as strings.
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", context));
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", context));
        // A key never written reads as false.
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_NEVER_WRITTEN", context));
    }
}
