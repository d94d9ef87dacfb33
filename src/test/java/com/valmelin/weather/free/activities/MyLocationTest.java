/*
 * Robolectric tests of MyLocationActivity: searching famous cities offline and the API online,
 * saving and removing addresses, the current-location switch, and the result intent sent back. The
 * StubServer subprocess starts once per class. setUp points AppConfig.apiBaseUrl back at that
 * server, loads the famous-city list from the app's asset, and makes the RxJava io scheduler run
 * work inline. online() switches connectivity by swapping the network captured in setUp with null.
 * The type, rows and tap helpers go through the search field and the list adapter, idling the main
 * looper after each step.
 */
package com.valmelin.weather.free.activities;

import static com.valmelin.weather.free.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.utility.SharedPreference;
import com.valmelin.weather.free.AppConfig;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.StubServer;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.utils.FamousCityStore;
import com.valmelin.weather.free.utils.WeatherUtils;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Manage locations: search, save, remove, the current-location switch and the result. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {
    private static StubServer server;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured in setUp, so online(true) can restore the real network after online(false) removes
     * it.
     */
    private ConnectivityManager connectivity;
    private NetworkInfo network;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Re-pointed before each test, because one test aims the URL at a silent socket and does
        // not put it back.
        AppConfig.apiBaseUrl = "http://127.0.0.1:" + server.port;
        // Loads the famous-city list from the Famous_Cities asset; offline searches match against
        // it.
        FamousCityStore.saveFamousCities(context, WeatherUtils.readAssetFile(context, "Famous_Cities"));
        // the local search's background work runs at once, so each typed text has its answer on idle
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = connectivity.getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        // Undoes the trampoline io scheduler, so later tests get the normal one.
        RxJavaPlugins.reset();
    }

    private void online(boolean online) {
        // A null active network is how the app sees being offline.
        shadowOf(connectivity).setActiveNetworkInfo(online ? network : null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MyLocationActivity open() {
        // setup() runs the lifecycle up to visible; the idle then lets posted start-up work
        // finish.
        MyLocationActivity activity = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void type(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_search_location)).setText(text);
        // With the trampoline scheduler, one idle delivers the results for the typed text.
        idle();
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.lv_locations);
    }

    private static List<String> rows(Activity activity) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list(activity).getAdapter();
        // Adapter items are Address objects; the rows are read as their formatted names.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((Address) adapter.getItem(i)).getFormatted_address());
        return names;
    }

    private static void tap(Activity activity, String name) {
        // The view argument is null; only the position is used to select the row.
        list(activity).performItemClick(null, rows(activity).indexOf(name), 0);
        idle();
    }

    private static void save(String name) {
        // Only the name is set, enough for it to be listed.
        Address address = new Address();
        address.setFormatted_address(name);
        Preference.saveAddress(RuntimeEnvironment.getApplication(), address);
    }

    @Test
    public void searchFindsFamousCitiesByWordStartAndServerCitiesOnlineThenOffline() {
        online(false);
        MyLocationActivity activity = open();
        // Offline, "par" matches the start of a word in Paris, while "ari" matches nothing because
        // it starts mid-word.
        type(activity, "par");
        assertTrue(rows(activity).contains("Paris, France"));
        type(activity, "ari");
        assertEquals(new ArrayList<>(), rows(activity));

        online(true);
        type(activity, "paris");
        // Online, server results are stored under ADDRESS_SEARCHED; the test waits for Paris to
        // appear there.
        idleUntil(() -> SharedPreference.getString(context, "ADDRESS_SEARCHED", "").contains("Paris"));
        type(activity, "ushu");
        idleUntil(() -> rows(activity).contains("Ushuaia, Argentina"));

        online(false);
        type(activity, "");
        // Offline again, Ushuaia still appears, so earlier server results are searched too.
        type(activity, "ushu");
        assertEquals(Arrays.asList("Ushuaia, Argentina"), rows(activity));
        type(activity, "paris");
        // Paris is both a famous city and an earlier server result, yet it is listed once.
        assertEquals(1, Collections.frequency(rows(activity), "Paris, France"));
    }

    @Test
    public void addingTwoAndRemovingOneReturnsTheChangedListAndTheChosenAddress() {
        online(false);
        MyLocationActivity first = open();
        type(first, "par");
        tap(first, "Paris, France");
        // Tapping a search result saves it and finishes, returning its name and the changed-list
        // flag.
        assertTrue(first.isFinishing());
        assertEquals("Paris, France", shadowOf(first).getResultIntent().getStringExtra("KEY_FORMATTED_ADDRESS"));
        assertTrue(shadowOf(first).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        MyLocationActivity second = open();
        type(second, "lon");
        tap(second, "London, United Kingdom");
        assertEquals(2, Preference.getAddressList(context).size());

        MyLocationActivity third = open();
        assertEquals(Arrays.asList("Paris, France", "London, United Kingdom"), rows(third));
        ListView listView = list(third);
        // Row 0's view is built through the adapter, and its remove button is clicked.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.btn_remove_location).performClick();
        idle();
        assertEquals(Arrays.asList("London, United Kingdom"), rows(third));
        // Removal updates both the shown list and the stored addresses.
        assertEquals(1, Preference.getAddressList(context).size());
        tap(third, "London, United Kingdom");
        Intent result = shadowOf(third).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(third).getResultCode());
        assertTrue(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        assertEquals("London, United Kingdom", result.getStringExtra("KEY_FORMATTED_ADDRESS"));
    }

    @Test
    public void blankSearchShowsTheSavedListAndSendsNoRequest() throws Exception {
        save("Hanoi, Vietnam");
        online(false);
        MyLocationActivity activity = open();
        type(activity, "par");
        assertTrue(rows(activity).contains("Paris, France"));
        // This socket accepts connections but never answers; if the blank search sent a request,
        // it would be accepted here.
        try (ServerSocket api = new ServerSocket(0)) {
            AppConfig.apiBaseUrl = "http://127.0.0.1:" + api.getLocalPort();
            online(true);
            // Whitespace-only text counts as blank, so the saved list shows again.
            type(activity, "   ");
            assertEquals(Arrays.asList("Hanoi, Vietnam"), rows(activity));
            // If no connection arrives within 500 ms, accept throws SocketTimeoutException, the
            // expected outcome.
            api.setSoTimeout(500);
            try {
                api.accept().close();
                throw new AssertionError("a blank search sent a request");
            } catch (SocketTimeoutException expected) {
            }
        }
    }

    @Test
    public void currentLocationSwitchPutsTheCurrentEntryFirst() {
        save("Hanoi, Vietnam");
        MyLocationActivity activity = open();
        assertEquals(Arrays.asList("Hanoi, Vietnam"), rows(activity));
        // Turning the switch on stores the current-location flag and inserts the current entry.
        activity.findViewById(R.id.sw_current_location).performClick();
        idle();
        assertTrue(PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context));
        assertTrue(((Address) list(activity).getAdapter().getItem(0)).isCurrentAddress);
        assertEquals("Hanoi, Vietnam", rows(activity).get(1));

        // Back without choosing still returns RESULT_OK with the changed-list flag, but names no
        // address.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
        assertFalse(shadowOf(activity).getResultIntent().hasExtra("KEY_FORMATTED_ADDRESS"));
    }
}
