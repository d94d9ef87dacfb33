/*
 * Runs LocationService against Robolectric's LocationManager, feeding it GPS fixes and then
 * running FetchAddressIntentService by hand on the intent the service started. A shadow Geocoder
 * lets each test choose what geocoding returns. When it returns nothing, the address comes from
 * StubServer, and when that fails too, a broadcast asks for an IP lookup. Results are read from
 * three places: the stored current address, broadcasts with the location action, and events this
 * test class collects by registering itself on the default EventBus. A later fix in the same test
 * needs three simulated minutes first, because the service only asks for updates again then.
 */
package com.valmelin.weather.free.service;

import static com.valmelin.weather.free.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.valmelin.weather.free.AppConfig;
import com.valmelin.weather.free.StubServer;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.Event;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.network.IpLocationRequester;
import com.valmelin.weather.free.network.RequestType;
import com.valmelin.weather.free.network.WeatherCallback;
import com.valmelin.weather.free.utils.FamousCityStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Current location: LocationService over the Play services stand-in, and the address lookups. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationTest.ShadowAnsweringGeocoder.class)
public class LocationTest {
    /**
     * The broadcast action is compared as an exact string, so it must match the service's action
     * character for character.
     */
    private static final String ACTION = "com.valmelin.weather.freeBROADCAST_LOCATION_SERVICE_ACTION";

    /** Every Geocoder answers the addresses the test sets (none by default). */
    @Implements(Geocoder.class)
    public static class ShadowAnsweringGeocoder {
        /**
         * A static field, so the shadow instance sees whatever the test last set; setUp resets it
         * because static state would otherwise carry over between tests.
         */
        static List<android.location.Address> answer = Collections.emptyList();

        @Implementation
        protected List<android.location.Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return answer;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow delivers simulated fixes to whatever listeners the service has registered.
     */
    private final ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
    /**
     * Collects every Event posted on the default bus while this test is registered.
     */
    private final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        ShadowAnsweringGeocoder.answer = Collections.emptyList();
        // The default bus is process-wide, so registering here must be matched by the unregister
        // in tearDown.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(Event event) {
        events.add(event);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void startService() {
        // Permissions are granted before the start command; the last test shows that without them
        // no listener is registered.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle();
    }

    /** A GPS fix; LocationService hands it to FetchAddressIntentService, which is run here. */
    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // setTime gives the simulated fix its timestamp.
        location.setTime(System.currentTimeMillis());
        locationManager.simulateLocation(location);
        idle();
        // The fix must come out as a start of FetchAddressIntentService; otherwise this assertion
        // fails before any address is checked.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), intent.getComponent().getClassName());
        // handleIntent runs the intent service's work on the test thread, so its results can be
        // checked right away.
        Robolectric.buildIntentService(FetchAddressIntentService.class, intent).create().handleIntent();
        idle();
    }

    /** The next fix is asked for when LocationService restarts its updates, every three minutes. */
    private static void waitThreeMinutes() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
    }

    private static android.location.Address place(String... lines) {
        android.location.Address address = new android.location.Address(Locale.US);
        // Lines are indexed from 0, so place("Place de la Concorde", "Paris", "France") gives
        // three lines whose last two form "Paris, France".
        for (int i = 0; i < lines.length; i++) address.setAddressLine(i, lines[i]);
        return address;
    }

    private Address currentAddress() {
        return ApplicationModules.getCurrentAddress(app);
    }

    private List<Intent> broadcasts() {
        List<Intent> sent = new ArrayList<>();
        // Other broadcasts are recorded too, so only those with the location action are counted.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ACTION.equals(intent.getAction())) sent.add(intent);
        }
        return sent;
    }

    @Test
    public void eachFixStoresItsGeocodedAddressAndTellsListeners() {
        ShadowAnsweringGeocoder.answer = Collections.singletonList(place("Place de la Concorde", "Paris", "France"));
        startService();
        fix(48.8656, 2.3212);
        // the short form (the last two lines) while the full-address setting is off
        assertEquals("Paris, France", currentAddress().getFormatted_address());
        // The stored latitude is compared to the fix with a tolerance of 1e-9.
        assertEquals(48.8656, currentAddress().getGeometry().getLocation().getLat(), 1e-9);
        assertEquals(1, broadcasts().size());
        assertEquals(Collections.singletonList(Event.CURRENT_ADDRESS_CHANGED), events);

        PreferenceHelper.saveBooleanSPR("KEY_SHOW_FULL_ADDRESS", true, app);
        ShadowAnsweringGeocoder.answer = Collections.singletonList(place("10 Downing Street", "London", "United Kingdom"));
        waitThreeMinutes();
        fix(51.5034, -0.1276);
        assertEquals("10 Downing Street, London, United Kingdom", currentAddress().getFormatted_address());
        assertEquals(-0.1276, currentAddress().getGeometry().getLocation().getLng(), 1e-9);
        assertEquals(2, broadcasts().size());
        // A broadcast after a successful lookup carries no DETECT_LOCATION extra, unlike the
        // failure broadcast in the IP test.
        assertFalse(broadcasts().get(1).hasExtra("DETECT_LOCATION"));
        assertEquals(2, events.size());

        // An address held in line 0 alone is the short form too.
        PreferenceHelper.saveBooleanSPR("KEY_SHOW_FULL_ADDRESS", false, app);
        ShadowAnsweringGeocoder.answer = Collections.singletonList(place("1 Rue de Rivoli, 75001 Paris, France"));
        waitThreeMinutes();
        fix(48.8559, 2.3580);
        assertEquals("1 Rue de Rivoli, 75001 Paris, France", currentAddress().getFormatted_address());
    }

    @Test
    public void withoutGeocoderTheServerAnswersAndTheAnswerIsKeptForTheSamePlace() throws Exception {
        StubServer server = StubServer.start();
        try {
            startService();
            fix(48.85, 2.36);
            // Polls until the server's answer is kept in FamousCityStore under the fix's
            // coordinates as strings.
            idleUntil(() -> FamousCityStore.find(app, "48.85", "2.36") != null);
        } finally {
            server.stop();
        }
        // the nearest city of the server's table, as "region, country"
        assertEquals("Île-de-France, France", currentAddress().getFormatted_address());
        assertEquals(1, broadcasts().size());

        // Clearing the stored address means the next assertion can only pass if a new lookup
        // writes it again.
        PreferenceHelper.saveStringSPR("KEY_OBJECT_ADDRESS", "", app);
        waitThreeMinutes();
        // 0.00001 degrees away from the first fix still counts as the same kept place.
        fix(48.85001, 2.36001);
        // answered from the kept place: a request to the stopped server would have failed
        assertEquals("Île-de-France, France", currentAddress().getFormatted_address());
        assertEquals(2, broadcasts().size());
        assertFalse(broadcasts().get(1).hasExtra("DETECT_LOCATION"));
    }

    @Test
    public void whenNothingAnswersTheBroadcastAsksForTheIpLookupWhichFailsToo() throws Exception {
        // Port 0 picks a free port, and the socket closes when the try ends, so requests to that
        // port find nothing listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            AppConfig.apiBaseUrl = "http://127.0.0.1:" + socket.getLocalPort();
        }
        startService();
        fix(35.68, 139.69);
        idleUntil(() -> !broadcasts().isEmpty());
        assertEquals(1, broadcasts().size());
        // The default passed here is true, so a false result means the extra is present and set to
        // false.
        assertFalse(broadcasts().get(0).getBooleanExtra("DETECT_LOCATION", true));
        // No address is stored when every lookup has failed.
        assertNull(currentAddress());

        // MainActivity answers that broadcast with the IP lookup
        List<RequestType> errors = new ArrayList<>();
        IpLocationRequester requester = new IpLocationRequester(new WeatherCallback() {
            @Override public void onWeatherResult(RequestType type, String result, String url) {
            }

            @Override public void onWeatherError(RequestType type, int code, String message) {
                errors.add(type);
            }
        });
        requester.request(app);
        idleUntil(() -> !errors.isEmpty());
        assertEquals(RequestType.CURRENT_LOCATION_IP, errors.get(0));
        // After reporting its error, the requester must no longer count as requesting, so another
        // request can start.
        assertFalse(requester.isRequesting());
    }

    @Test
    public void withoutLocationPermissionNoUpdateIsRequested() {
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        idle();
        // Without location permission the service registers no listener on any provider.
        assertTrue(locationManager.getLocationUpdateListeners().isEmpty());

        startService();
        // Once permission is granted, the service registers a listener on the GPS provider.
        assertFalse(locationManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }
}
