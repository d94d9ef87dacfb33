/*
 * Robolectric tests that drive MainActivity against the StubServer subprocess, which is started
 * once for the class and stopped after it. Each test saves addresses or flags through the
 * preference helpers first, then calls launch(), because the activity reads them while it starts.
 * launch() also destroys any earlier activity, so repeated calls act as successive app starts.
 * awaitPage polls the main looper until the visible HomeWeatherFragment has drawn its weather.
 * assertPageShows then checks the title and the temperature and summary texts against the
 * WeatherEntity that ApplicationModules cached from the server.
 */
package com.valmelin.weather.free;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.valmelin.weather.free.activities.MyLocationActivity;
import com.valmelin.weather.free.activities.radar.RadarActivity;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.fragments.AlertsFragment;
import com.valmelin.weather.free.fragments.ForecastFragment;
import com.valmelin.weather.free.fragments.HomeWeatherFragment;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.service.FetchAddressIntentService;
import com.valmelin.weather.free.service.LocationService;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.weather.indicator.CirclePageIndicator;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static com.valmelin.weather.free.StubServer.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: the address pager and its pages, the start-up dialogs, results, back. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static StubServer server;
    /**
     * Preferences written through this context are the ones the activity reads at start-up.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The activity under test; it stays null until launch(), and tests that build their own
     * controller leave it untouched.
     */
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void close() {
        // Only the activity started by launch() is torn down here; a controller a test builds
        // itself is not stored in this field.
        if (controller != null) controller.pause().stop().destroy();
    }

    /**
     * Only the name and coordinates are set; every other Address field keeps its default.
     */
    private static Address address(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /**
     * The save order matters: the tests read Paris at address-list index 0 and pager item 1, and
     * Hanoi at index 1 and item 2.
     */
    private void saveParisAndHanoi() {
        Preference.saveAddress(context, address("Paris, France", 48.8566, 2.3522));
        Preference.saveAddress(context, address("Hanoi, Vietnam", 21.0285, 105.8542));
    }

    /** Starts MainActivity and runs out the splash (and the delayed start-up steps). */
    private MainActivity launch() {
        // Only one MainActivity is alive at a time, and a second call counts as a new start of the
        // screen.
        if (controller != null) controller.pause().stop().destroy();
        // setup() runs create, start, resume and visible in one call.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Advancing the looper clock three seconds runs the callbacks posted with delays up to
        // that, which takes the activity past the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return controller.get();
    }

    private static ViewPager pager(MainActivity activity) {
        return activity.findViewById(R.id.pager);
    }

    private static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** The shown page, once its weather is drawn. */
    private static View awaitPage(MainActivity activity) {
        // A one-element array lets the lambda hand out the found view, since lambdas can only
        // capture effectively final locals.
        View[] page = new View[1];
        idleUntil(() -> {
            // Cleared on each poll, so a page that was found earlier but is no longer the visible
            // one is not returned.
            page[0] = null;
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                // The pager keeps neighbouring fragments alive; the user-visible hint picks the
                // current one, and a fragment without a view yet is skipped.
                if (f instanceof HomeWeatherFragment && f.getUserVisibleHint() && f.getView() != null) page[0] = f.getView();
            }
            // The weather layout turning visible marks that the data has arrived and been drawn;
            // idleUntil throws AssertionError after 20 seconds.
            return page[0] != null && page[0].findViewById(R.id.ll_weather_home).getVisibility() == View.VISIBLE;
        });
        return page[0];
    }

    /** The page and the title show the address and the weather the server gave for it. */
    private void assertPageShows(MainActivity activity, View page, Address address) {
        // Expected values come from the cache the activity filled from the server, under the id
        // ApplicationModules derives from the address.
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, ApplicationModules.getAddressId(address));
        // The toolbar title can change after the page is drawn, so the test waits for it rather
        // than checking it once.
        idleUntil(() -> address.getFormatted_address().equals(title(activity)));
        // Formatting goes through the same WeatherUtils calls as the app, so the expected text
        // follows whatever units and locale are in effect.
        assertEquals(WeatherUtils.formatTemperature(context, weather.getCurrently().getTemperature()),
                ((TextView) page.findViewById(R.id.tv_temperature_home)).getText().toString());
        assertEquals(WeatherUtils.getLocalizedSummary(weather.getCurrently().getSummary(), context),
                ((TextView) page.findViewById(R.id.tv_summary_home)).getText().toString());
    }

    @Test
    public void pagerShowsEachSavedAddressWithItsServerWeather() {
        saveParisAndHanoi();
        MainActivity activity = launch();
        // Online with the current location off: no network dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // The loading indicator is hidden once start-up is done.
        assertEquals(View.GONE, activity.mProgressLoading.getVisibility());
        // With n addresses the pager holds n + 3 items: item 0 copies the last real page, items
        // 1..n are the addresses, then one advertisement page, then a copy of the first address.
        // So Paris is item 1, not 0.
        assertEquals(1, pager(activity).getCurrentItem());
        assertPageShows(activity, awaitPage(activity), ApplicationModules.getAddressList(context).get(0));
        pager(activity).setCurrentItem(2);
        assertPageShows(activity, awaitPage(activity), ApplicationModules.getAddressList(context).get(1));
        // The server gave different data per place, so the Hanoi page cannot pass by showing
        // Paris's cached weather; the cache is keyed here by the formatted name.
        assertNotEquals(ApplicationModules.getInstance().getWeatherData(context, "Paris, France").getTimezone(),
                ApplicationModules.getInstance().getWeatherData(context, "Hanoi, Vietnam").getTimezone());
    }

    @Test
    public void currentLocationIsFoundByIpAndShownFirst() {
        // With this flag on, a current-location entry is placed before the saved addresses.
        PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
        Preference.saveAddress(context, address("Paris, France", 48.8566, 2.3522));
        MainActivity activity = launch();
        // The IP lookup completes asynchronously; the test waits until it has stored a current
        // address.
        idleUntil(() -> ApplicationModules.getCurrentAddress(context) != null);
        Address current = ApplicationModules.getCurrentAddress(context);
        // The current entry takes list index 0, ahead of the saved Paris.
        assertTrue(ApplicationModules.getAddressList(context).get(0).isCurrentAddress);
        assertPageShows(activity, awaitPage(activity), current);

        // A location broadcast asking to detect the location starts the IP lookup again.
        PreferenceHelper.saveObjectSPR(address("Paris, France", 48.8566, 2.3522), "KEY_OBJECT_ADDRESS", context);
        context.sendBroadcast(new Intent("com.valmelin.weather.freeBROADCAST_LOCATION_SERVICE_ACTION").putExtra("DETECT_LOCATION", true));
        shadowOf(Looper.getMainLooper()).idle();
        // A ProgressDialog shows while the lookup runs.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        idleUntil(() -> current.getFormatted_address().equals(ApplicationModules.getCurrentAddress(context).getFormatted_address()));
        // The dialog is dismissed once the lookup has written its result.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // GPS fixes for two other cities, well within the weather's refresh age: page 1 shows each.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // startCommand with flags 0 and start id 1 runs the service's onStartCommand directly.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (double[] city : new double[][]{{35.68, 139.69}, {51.51, -0.13}}) {
            // The current name before the fix; the wait below ends only once it has changed.
            String before = ApplicationModules.getCurrentAddress(context).getFormatted_address();
            android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(city[0]);
            fix.setLongitude(city[1]);
            // The shadow LocationManager passes the fix to the listeners the service registered.
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while (!FetchAddressIntentService.class.getName().equals((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).getComponent().getClassName())) ;
            // Robolectric does not run an IntentService by itself; handleIntent runs its work
            // synchronously with the captured intent.
            Robolectric.buildIntentService(FetchAddressIntentService.class, started).create().handleIntent();
            idleUntil(() -> !before.equals(ApplicationModules.getCurrentAddress(context).getFormatted_address()));
            assertPageShows(activity, awaitPage(activity), ApplicationModules.getCurrentAddress(context));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        }
    }

    @Test
    public void withoutNetworkTheNetworkDialogShows() {
        // A null active network makes the device look offline at start-up.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        saveParisAndHanoi();
        MainActivity activity = launch();
        // The network dialog is the latest one shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.network_not_found), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(activity.networkError);
    }

    @Test
    public void screenClosedDuringTheSplashCarriesNoStartUpOn() {
        // Kept in a local rather than the field, so close() does not destroy it a second time.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        // The activity is destroyed before the splash delay has run.
        closed.pause().stop().destroy();
        // Eight seconds is well past the three that launch() needs, so any delayed start-up step
        // would have run by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // No permission request and no dialog means the delayed steps did nothing on the destroyed
        // activity.
        assertNull(shadowOf(closed.get()).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void backOnHomeAsksToExitUntilNeverShowAgainIsChecked() {
        MainActivity activity = launch();
        // With the exit dialog still due, the first back press shows it instead of finishing.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.msg_exit_app), ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        assertFalse(activity.isFinishing());
        ((CheckBox) dialog.findViewById(R.id.cb_never_show_again)).setChecked(true);
        // Ticking the box before dismissing stores the choice, so the next back press skips the
        // dialog.
        dialog.dismiss();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The latest dialog is still the dismissed exit dialog, so the second back press showed
        // none.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Rate prompt: due from the second start; it replaces the exit dialog and back finishes once it is answered. */
    @Test
    public void secondStartShowsTheRatePromptOnBackAndFinishesAfterIt() {
        // The first start only counts; the second is the one under test.
        launch();
        MainActivity activity = launch();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.lbl_rate_title, context.getString(R.string.app_name)),
                ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        dialog.dismiss();
        // Finishing follows the dismissal after a short delay, so the looper is advanced 200 ms
        // first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(activity.isFinishing());
    }

    /**
     * All shown dialogs are scanned, not just the latest, because another dialog may have opened
     * after the offer.
     */
    private boolean proOfferShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The offer is recognised as a still-showing MaterialDialog whose content text is the
            // pro-version title.
            if (dialog instanceof MaterialDialog && dialog.isShowing() && context.getString(R.string.lbl_get_pro_version_title)
                    .equals(((MaterialDialog) dialog).getContentView().getText().toString())) return true;
        }
        return false;
    }

    @Test
    public void proOfferShowsOnTheThirdStartNotTheSecond() {
        launch();
        launch();
        assertFalse(proOfferShown());
        launch();
        assertTrue(proOfferShown());
    }

    @Test
    public void resultsFromMyLocationAndRadarSelectTheNamedAddress() {
        saveParisAndHanoi();
        MainActivity activity = launch();
        ShadowActivity shadow = shadowOf(activity);
        // Drains the activity-for-result starts made during start-up, leaving only the ones from
        // the taps below.
        while (shadow.getNextStartedActivityForResult() != null) {
            // the start-up permission request
        }
        activity.findViewById(R.id.llTitleToolbar).performClick();
        // A second tap right after the first is ignored.
        activity.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult myLocation = shadow.getNextStartedActivityForResult();
        assertEquals(MyLocationActivity.class.getName(), myLocation.intent.getComponent().getClassName());
        // The second tap started nothing.
        assertNull(shadow.getNextStartedActivityForResult());
        // Tokyo is saved before the result arrives, as MyLocationActivity would have done, so the
        // reloaded list holds three addresses.
        Preference.saveAddress(context, address("Tokyo, Japan", 35.6762, 139.6503));
        shadow.receiveResult(myLocation.intent, Activity.RESULT_OK, new Intent()
                .putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true).putExtra("KEY_FORMATTED_ADDRESS", "Tokyo, Japan"));
        // 3 addresses + 1 advertisement page + 2 wrap copies = 6 items.
        assertEquals(3 + 1 + 2, pager(activity).getAdapter().getCount());
        // Tokyo is the third address, so it sits at item 3.
        assertEquals(3, pager(activity).getCurrentItem());
        idleUntil(() -> "Tokyo, Japan".equals(title(activity)));

        activity.openRadar();
        ShadowActivity.IntentForResult radar = shadow.getNextStartedActivityForResult();
        assertEquals(RadarActivity.class.getName(), radar.intent.getComponent().getClassName());
        // The radar result names Paris, the first address, which selects item 1.
        shadow.receiveResult(radar.intent, Activity.RESULT_OK, new Intent().putExtra("ADDRESS_NAME", "Paris, France"));
        assertEquals(1, pager(activity).getCurrentItem());
        idleUntil(() -> "Paris, France".equals(title(activity)));
    }

    /** The pager wraps: coming to rest on the copy at either end shows the page it copies. */
    @Test
    public void pagerWrapsAroundAtBothEnds() {
        saveParisAndHanoi();
        MainActivity activity = launch();
        CirclePageIndicator indicator = activity.findViewById(R.id.indicatorHome);
        // Jumping without animation fires no scroll events, so the test calls the indicator's idle
        // handler by hand.
        pager(activity).setCurrentItem(0, false);
        indicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // Item 0 copies the last real page, the advertisement page at item 3 for two addresses.
        assertEquals(3, pager(activity).getCurrentItem());
        idleUntil(() -> context.getString(R.string.txt_advertisement).equals(title(activity)));
        pager(activity).setCurrentItem(4, false);
        indicator.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);
        // Item 4 copies the first address, so the pager moves to item 1.
        assertEquals(1, pager(activity).getCurrentItem());
        idleUntil(() -> "Paris, France".equals(title(activity)));
    }

    @Test
    public void forecastAndAlertsOpenFromAPageAndBackReturnsToThePager() {
        Preference.saveAddress(context, address("Paris, France", 48.8566, 2.3522));
        MainActivity activity = launch();
        View page = awaitPage(activity);
        WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, "Paris, France");

        page.findViewById(R.id.btn_forecast_home).performClick();
        // Idling commits the fragment transaction the click started.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof ForecastFragment);
        // The pager is hidden while a detail fragment fills the container.
        assertEquals(View.GONE, pager(activity).getVisibility());
        // The forecast builds one row per daily data entry.
        assertEquals(weather.getDaily().getData().size(), ((LinearLayout) shown.getView().findViewById(R.id.ll_daily_forecast)).getChildCount());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back pops the fragment rather than leaving the activity, and the pager shows again.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        assertEquals(View.VISIBLE, pager(activity).getVisibility());

        // An alert in the cache, its times in the 12-hour clock chosen in Units.
        PreferenceHelper.saveBooleanSPR("KEY_FORMAT_TIME_12H", true, context);
        // Times are epoch seconds shown in the UTC zone. 72000 s is 20 hours, so 8:00 PM on the
        // 12-hour clock; 75600 s is 21 hours, 9:00 PM. The expected row names that day Thu.
        ApplicationModules.getInstance().saveWeatherData(context, "Paris, France", new Gson().fromJson("{\"timezone\":\"UTC\","
                + "\"currently\":{\"temperature\":68,\"summary\":\"Clear\"},\"addressFormatted\":\"Paris, France\","
                + "\"alerts\":[{\"title\":\"Wind Advisory\",\"description\":\"Gusts\",\"time\":72000,\"expires\":75600}]}", WeatherEntity.class));
        // The page is awaited again because the cached weather was replaced.
        awaitPage(activity).findViewById(R.id.btn_alerts_home).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(shown instanceof AlertsFragment);
        // With one alert present, the no-alerts text stays hidden.
        assertEquals(View.GONE, shown.getView().findViewById(R.id.tv_no_alerts).getVisibility());
        // Each alert row is the title, then the start and end times, then the description, one per
        // line.
        assertEquals("Wind Advisory\nThu 8:00 PM - Thu 9:00 PM\nGusts",
                ((TextView) ((LinearLayout) shown.getView().findViewById(R.id.ll_alerts)).getChildAt(0)).getText().toString());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, pager(activity).getVisibility());
        // Returning from alerts leaves the title on the address it was on.
        assertEquals("Paris, France", title(activity));
    }
}
