/*
 * Exercises RadarActivity through Robolectric's ActivityController, with Hanoi and then Paris
 * written into the address list before each test. The helpers split the launch into created
 * (onCreate only, which already loads the first page URL) and shown (the rest of the lifecycle
 * plus draining the main looper), so a test can check the URL both before and after the screen
 * appears. Assertions read the WebView's last loaded URL, the address and overlay labels, the
 * result the finishing screen returns, toasts, and activities started for a result. Several tests
 * depend on call order, such as saving a new list before delivering a MyLocationActivity result,
 * or flipping the overlay permission between a request and its answer.
 */
package com.valmelin.weather.free.activities.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.valmelin.weather.free.AppConfig;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.StubServer;
import com.valmelin.weather.free.activities.MyLocationActivity;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;
import com.valmelin.weather.free.service.ServiceLockScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** The radar screen and the base activity's hooks. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The list order Hanoi, Paris sets how the arrows step: Paris sits at index 1, so next
        // wraps round to Hanoi.
        save(address("Hanoi", 21.03, 105.85), address("Paris", 48.85, 2.35));
    }

    /**
     * Only the name and coordinates are set, and the name doubles as the ADDRESS_ID the screen
     * looks up.
     */
    private static Address address(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private void save(Address... addresses) {
        // Replaces the whole saved list. The one-address case below shows a later save leaves only
        // Rome, not Rome appended to the setUp pair.
        Preference.saveDataBase(context, new ArrayList<>(Arrays.asList(addresses)));
    }

    private static void idle() {
        // Runs every task posted to the main looper, so clicks and lifecycle callbacks finish
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen after onCreate, which loads the page for the first address. */
    private ActivityController<RadarActivity> created(String addressId) {
        Intent intent = new Intent(context, RadarActivity.class).putExtra("ADDRESS_ID", addressId);
        return Robolectric.buildActivity(RadarActivity.class, intent).create();
    }

    private static RadarActivity shown(ActivityController<RadarActivity> controller) {
        // The lifecycle steps after create; idling afterwards lets anything posted during them
        // run.
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller.get();
    }

    private RadarActivity open(String addressId) {
        return shown(created(addressId));
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static String lastUrl(RadarActivity activity) {
        // The shadow WebView records loadUrl calls rather than rendering, so this is the last URL
        // or JavaScript the screen sent.
        return shadowOf(activity.webViewRadar).getLastLoadedUrl();
    }

    private static String pageUrl(String lat, String lng, String overlay) {
        // The expected page URL under AppConfig.apiBaseUrl, with the coordinates written as the
        // screen is expected to print them, e.g. lat 48.85 and lng 2.35 for Paris.
        return AppConfig.apiBaseUrl + "/radar?lat=" + lat + "&lng=" + lng + "&overlay=" + overlay;
    }

    private static Intent result(RadarActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Every returning path must both finish the screen and set RESULT_OK before its result
        // intent is worth reading.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent();
    }

    @Test
    public void showsTheGivenAddressAndStepsRoundTheList() {
        ActivityController<RadarActivity> controller = created("Paris");
        // Checked straight after create, this proves onCreate loads the page, and that the default
        // overlay is temp when nothing is saved.
        assertEquals(pageUrl("48.85", "2.35", "temp"), lastUrl(controller.get()));
        RadarActivity activity = shown(controller);
        assertEquals("Paris", activity.tvAddressRadar.getText().toString());
        assertEquals(View.VISIBLE, activity.ivNextRadar.getVisibility());

        // From Paris at index 1 of two addresses, next wraps to index 0, Hanoi, and reloads the
        // page with Hanoi's coordinates.
        click(activity.ivNextRadar);
        assertEquals("Hanoi", activity.tvAddressRadar.getText().toString());
        assertEquals(pageUrl("21.03", "105.85", "temp"), lastUrl(activity));
        // Previous from Hanoi at index 0 wraps back to the last entry, Paris.
        click(activity.ivPreviousRadar);
        assertEquals("Paris", activity.tvAddressRadar.getText().toString());
        // Previous from Paris then steps back down to Hanoi.
        click(activity.ivPreviousRadar);
        assertEquals("Hanoi", activity.tvAddressRadar.getText().toString());

        // One address: no arrows; an unknown id falls back to the first saved address.
        save(address("Rome", 41.9, 12.5));
        activity = open("Nowhere");
        assertEquals("Rome", activity.tvAddressRadar.getText().toString());
        assertEquals(View.GONE, activity.ivNextRadar.getVisibility());
        assertEquals(View.GONE, activity.ivPreviousRadar.getVisibility());
    }

    @Test
    public void windFromTheOverlayMenuIsShownSavedAndUsedNextTime() {
        RadarActivity activity = open("Hanoi");
        assertEquals("Temperature", activity.tvTypeRadar.getText().toString());
        // Opens the overlay drop-down. Its menu is the first child of frDropMenuRadar, and each
        // row is a TextView matched by its label.
        click(activity.ivDropMenu);
        ViewGroup menu = (ViewGroup) activity.frDropMenuRadar.getChildAt(0);
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (((TextView) menu.getChildAt(i)).getText().toString().equals("Wind")) {
                click(menu.getChildAt(i));
            }
        }
        assertEquals("Wind", activity.tvTypeRadar.getText().toString());
        assertEquals(View.GONE, activity.frDropMenuRadar.getVisibility());
        // Changing the overlay on a loaded page runs JavaScript on it instead of reloading the
        // URL.
        assertEquals("javascript:W.layers.set('wind')", lastUrl(activity));
        // The type is stored as the upper-case name while the URL uses lower case.
        assertEquals("WIND", PreferenceHelper.getRadarType(context));

        ActivityController<RadarActivity> controller = created("Hanoi");
        // A fresh create reads the saved type, so the very first URL already asks for wind and the
        // label matches.
        assertEquals(pageUrl("21.03", "105.85", "wind"), lastUrl(controller.get()));
        assertEquals("Wind", controller.get().tvTypeRadar.getText().toString());
    }

    @Test
    public void forecastButtonAndMenuHomeReturnTheAddressName() {
        RadarActivity activity = open("Paris");
        click(activity.findViewById(R.id.fab_weather_forecast));
        // The forecast button finishes the screen and returns the shown address name.
        assertEquals("Paris", result(activity).getStringExtra("ADDRESS_NAME"));

        activity = open("Paris");
        click(activity.ivNextRadar);
        click(activity.findViewById(R.id.llHome));
        // After stepping to Hanoi, home returns the address now on screen, not the one the screen
        // was opened with.
        assertEquals("Hanoi", result(activity).getStringExtra("ADDRESS_NAME"));
    }

    @Test
    public void offlineStepsAndOverlayMenuOnlyShowTheToast() {
        RadarActivity activity = open("Paris");
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is what the screen must read as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        String offline = context.getString(R.string.network_not_found);

        for (View view : new View[]{activity.ivNextRadar, activity.ivPreviousRadar, activity.ivDropMenu}) {
            // Clearing the toasts first makes each assertion see only the toast from its own
            // click.
            ShadowToast.reset();
            click(view);
            assertEquals(offline, ShadowToast.getTextOfLatestToast());
        }
        // Offline taps neither stepped the address nor opened the menu.
        assertEquals("Paris", activity.tvAddressRadar.getText().toString());
        assertEquals(View.GONE, activity.frDropMenuRadar.getVisibility());
    }

    @Test
    public void changedListFromMyLocationIsShownAndReportedOnBack() {
        RadarActivity activity = open("Paris");
        // Tapping the address opens MyLocationActivity; its result is then delivered by hand
        // below.
        click(activity.tvAddressRadar);
        // The new list must be saved before the result arrives, since the screen finds Rome by
        // name in the reloaded list.
        save(address("Hanoi", 21.03, 105.85), address("Paris", 48.85, 2.35), address("Rome", 41.9, 12.5));
        Intent data = new Intent().putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true).putExtra("KEY_FORMATTED_ADDRESS", "Rome");
        shadowOf(activity).receiveResult(new Intent(activity, MyLocationActivity.class), Activity.RESULT_OK, data);
        assertEquals("Rome", activity.tvAddressRadar.getText().toString());

        activity.onBackPressed();
        // Back reports the current name and passes the list-changed flag on, so the caller knows
        // to reload its own list.
        Intent result = result(activity);
        assertEquals("Rome", result.getStringExtra("ADDRESS_NAME"));
        assertTrue(result.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED"));
    }

    @Test
    public void baseActivityReappliesTheSavedOverlayOnResume() {
        // Saved before create, so the screen starts with clouds as its overlay.
        PreferenceHelper.saveStringSPR(PreferenceHelper.KEY_RADAR_TYPE, "CLOUDS", context);
        ActivityController<RadarActivity> controller = created("Paris");
        shown(controller);
        controller.pause();
        // Loading a blank page means a matching URL afterwards can only come from the resume hook.
        controller.get().webViewRadar.loadUrl("about:blank");
        controller.resume();
        // The saved overlay is sent again as JavaScript on resume.
        assertEquals("javascript:W.layers.set('clouds')", lastUrl(controller.get()));
    }

    @Test
    public void languagesLookupEndingAfterTheScreenClosesShowsNothing() throws Exception {
        ActivityController<RadarActivity> controller = created("Paris");
        // A server that never answers keeps the country lookup running until the screen is gone.
        StubServer.whileNothingAnswers(() -> {
            // The languages row lives in the drawer this screen hosts; the click starts the
            // country lookup, and the screen is then destroyed while that lookup is still pending.
            click(shown(controller).findViewById(R.id.ll_languages_settings));
            controller.pause().stop().destroy();
        });
        // Idling must surface no RxJava errors, so a lookup that ends after destroy must not touch
        // the closed screen.
        assertEquals(Collections.emptyList(), StubServer.idleCollectingRxErrors());
    }

    @Test
    public void overlayPermissionGrantedFromTheDrawerTurnsTheLockScreenOn() {
        RadarActivity activity = open("Paris");
        // With overlay drawing denied, both drawer toggles below have to ask for permission first.
        ShadowSettings.setCanDrawOverlays(false);
        // The news asks with its own code: granting it leaves the lock screen off.
        click(activity.findViewById(R.id.tg_daily_weather_news));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The request the news dialog started for a result, delivered back once drawing is
        // allowed.
        Intent news = shadowOf(activity).getNextStartedActivityForResult().intent;
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(news, Activity.RESULT_OK, null);
        // Granting through the news request code must not switch the lock screen on.
        assertFalse(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // Clearing the started services makes the final check see only what the lock toggle
        // starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShadowSettings.setCanDrawOverlays(false);
        // An unlock broadcast that leaves the lock toggle as it is does not eat the next tap.
        context.sendBroadcast(new Intent("com.valmelin.weather.free.weather.unlock"));
        idle();
        click(activity.findViewById(R.id.tg_lock_screen));
        // The lock toggle must still start its own permission request after the broadcast.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, ask.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
        // Only the answer to the lock toggle's own request stores the flag as "true" and starts
        // the lock screen service.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", context));
        assertEquals(ServiceLockScreen.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
