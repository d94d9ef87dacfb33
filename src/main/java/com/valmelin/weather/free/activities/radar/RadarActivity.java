/*
 * Shows a weather radar map in a WebView for the location held by a RadarPresenter, with an
 * overlay-type menu, a navigation drawer, previous/next address arrows and a banner ad. onCreate
 * restores the saved overlay type, reads the intent extras, and then starts the presenter. The
 * first onAddressChanged loads the whole page with the coordinates in its URL. Later calls only
 * move the loaded map through JavaScript in loadRadarAt. One lazily created Handler runs a
 * 90-second stop-loading timeout and, after the first page finish, a delayed overlay and recenter
 * sequence. Leaving the screen goes through returnResult, which reports the current address name
 * and whether the address list changed.
 */
package com.valmelin.weather.free.activities.radar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.gms.ads.AdListener;
import com.valmelin.weather.free.AppConfig;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.activities.MyLocationActivity;
import com.valmelin.weather.free.activities.radar.view.RadarTypeMenuView;
import com.valmelin.weather.free.base.BaseActivity;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.fragments.NavigationMenuRadar;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.network.ApiUrls;
import com.valmelin.weather.free.models.radar.RadarType;
import com.valmelin.weather.free.utils.AdsHelper;
import com.valmelin.weather.free.utils.MenuHelper;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.utils.radar.RadarHelper;
import com.valmelin.weather.free.weather.AdHolder;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.UtilsLib;

public class RadarActivity extends BaseActivity implements RadarView {

    @BindView(R.id.tv_address_radar)
    TextView tvAddressRadar;
    @BindView(R.id.tv_type_radar)
    TextView tvTypeRadar;
    @BindView(R.id.iv_drop_menu)
    ImageView ivDropMenu;
    @BindView(R.id.iv_close_radar)
    ImageView ivCloseRadar;
    @BindView(R.id.web_view_radar)
    WebView webViewRadar;
    @BindView(R.id.tv_progress)
    TextView tvProgress;
    @BindView(R.id.rl_progress)
    RelativeLayout rlProgress;
    @BindView(R.id.fr_drop_menu_radar)
    FrameLayout frDropMenuRadar;
    @BindView(R.id.ll_ads_radar)
    LinearLayout llAdsRadar;
    @BindView(R.id.drawer_layout_radar)
    DrawerLayout drawerLayoutRadar;
    @BindView(R.id.iv_previous_radar)
    ImageView ivPreviousRadar;
    @BindView(R.id.iv_next_radar)
    ImageView ivNextRadar;

    /**
     * True while the overlay-type menu is shown. toggleDropMenu flips it, and onRadarTypeChanged
     * clears it so the next icon tap opens the menu again.
     */
    private boolean dropMenuOpen = false;
    /**
     * False until the first onPageFinished. onAddressChanged uses it to choose between a full page
     * load and a JavaScript recenter, and it lets the delayed overlay sequence run only once.
     */
    private boolean pageLoaded = false;
    /**
     * Comes from the HIDE_RATE extra and is passed to NavigationMenuRadar.newInstance.
     */
    private boolean hideRate = false;
    /**
     * Set when MyLocationActivity reports a changed list. returnResult then adds the
     * KEY_ADDRESS_LIST_BE_CHANGED extra.
     */
    private boolean addressListChanged = false;

    /**
     * Last map center. It stays 0,0 until onAddressChanged or loadRadarAt sets it, and onReload
     * and the delayed page steps reuse it.
     */
    private double latitude = 0;
    private double longitude = 0;
    private Context context;
    private RadarPresenter presenter;
    /**
     * Created lazily by scheduleStopLoading or onPageFinished. It carries the timeout and delayed
     * overlay tasks, and onDestroy clears all of its callbacks.
     */
    private Handler handler;
    /**
     * Starts as the ADDRESS_ID extra for the presenter and is later replaced by the shown
     * formatted address. returnResult sends it back as ADDRESS_NAME.
     */
    private String addressId;
    /**
     * Overlay type string. The saved preference replaces the default in onCreate,
     * onRadarTypeChanged updates it, and loadRadarAt and loadWebView read it.
     */
    private String radarType = RadarHelper.DEFAULT_TYPE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        ButterKnife.bind(this);

        context = this;
        // Read before the title is set and before any page load, since both use radarType.
        radarType = PreferenceHelper.getRadarType(context);

        // Must run before the presenter is built, because the presenter takes addressId from these
        // extras.
        readIntentExtras();

        presenter = new RadarPresenter(context, addressId);
        presenter.attachView(this);
        presenter.start();
        loadAds();

        tvTypeRadar.setText(RadarHelper.getTitle(context, radarType));

        // The menu is registered under TAG_NAVIGATION_MENU, which onActivityResult uses to find it
        // again. This activity is its listener through RadarView.
        NavigationMenuRadar navigationMenu = NavigationMenuRadar.newInstance(hideRate);
        WeatherUtils.addFragment(getSupportFragmentManager(), "TAG_NAVIGATION_MENU", navigationMenu, R.id.fr_navigation_menu_radar);
        navigationMenu.setOnMenuSelectListener(this);
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // Each extra is read only when present, so without extras addressId stays null and
        // hideRate stays false.
        if (bundle != null) {
            if (bundle.containsKey("ADDRESS_ID")) {
                addressId = getIntent().getStringExtra("ADDRESS_ID");
            }
            if (bundle.containsKey("HIDE_RATE")) {
                hideRate = bundle.getBoolean("HIDE_RATE");
            }
        }
    }

    @OnClick(R.id.btn_menu_radar)
    void onMenuClicked() {
        drawerLayoutRadar.openDrawer(Gravity.START | Gravity.LEFT);
    }

    @OnClick(R.id.tv_address_radar)
    void onOpenMyLocation() {
        // Request code 110 is shared with the MANAGER_LOCATION menu item and is the code
        // onActivityResult handles.
        startActivityForResult(
                new Intent(context, MyLocationActivity.class),
                110);
    }

    @OnClick(R.id.iv_next_radar)
    void onNextAddress() {
        // Without a connection the user gets a toast and the presenter is not asked to switch
        // addresses. onPreviousAddress and onShowWeatherForecast use the same check.
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        presenter.nextAddress();
    }

    @OnClick(R.id.iv_previous_radar)
    void onPreviousAddress() {
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        presenter.previousAddress();
    }

    @OnClick(R.id.fab_weather_forecast)
    void onShowWeatherForecast() {
        if (!UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        returnResult();
    }

    @OnClick(R.id.btn_radar_reload)
    void onReload() {
        // Recenters on the stored coordinates and reapplies the current overlay without reloading
        // the page, then closes the type menu.
        loadRadarAt(latitude, longitude);
        hideDropMenu();
    }

    @OnClick({R.id.iv_drop_menu, R.id.iv_close_radar})
    void onShowMenuRadarOverlayType() {
        // Both the drop icon and the close icon toggle the menu. showDropMenu and hideDropMenu
        // swap which of the two is visible.
        toggleDropMenu();
    }

    @Override
    public void onRadarTypeChanged(RadarType radarType) {
        // Cleared directly because hideDropMenu does not change the flag.
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();

        // Stored so that later loadRadarAt calls reapply this type.
        this.radarType = radarType.type;

        RadarHelper.showOverlay(context, webViewRadar, radarType.type);
    }

    @Override
    public void restoreTemperatureOverlay() {
        super.restoreTemperatureOverlay();
        // Each restore method reloads its overlay only when the saved preference, not the
        // radarType field, names that overlay.
        if (PreferenceHelper.getRadarType(context).equals(RadarHelper.OverlayType.TEMPERATURE.toString())) {
            RadarHelper.reloadOverlay(context, webViewRadar, RadarHelper.OverlayType.TEMPERATURE.toString());
        }
    }

    @Override
    public void restoreWindOverlay() {
        super.restoreWindOverlay();
        // This check covers three types: wind, clouds and waves. It passes the saved type itself
        // to reloadOverlay.
        if (PreferenceHelper.getRadarType(context).equals(RadarHelper.OverlayType.WIND.toString()) ||
                PreferenceHelper.getRadarType(context).equals(RadarHelper.OverlayType.CLOUDS.toString()) ||
                PreferenceHelper.getRadarType(context).equals(RadarHelper.OverlayType.WAVES.toString())) {
            RadarHelper.reloadOverlay(context, webViewRadar, PreferenceHelper.getRadarType(context));
        }
    }

    @Override
    public void restorePressureOverlay() {
        super.restorePressureOverlay();
        if (PreferenceHelper.getRadarType(context).equals(RadarHelper.OverlayType.PRESSURE.toString())) {
            RadarHelper.reloadOverlay(context, webViewRadar, RadarHelper.OverlayType.PRESSURE.toString());
        }
    }

    @Override
    public void restoreRainOverlay() {
        super.restoreRainOverlay();
        if (PreferenceHelper.getRadarType(context).equals(RadarHelper.OverlayType.RAIN_SNOW.toString())) {
            RadarHelper.reloadOverlay(context, webViewRadar, RadarHelper.OverlayType.RAIN_SNOW.toString());
        }
    }

    @Override
    public void onAddressChanged(Address address) {
        // The formatted address replaces the id here, so returnResult reports the name now shown.
        addressId = address.getFormatted_address();

        tvAddressRadar.setText(address.getFormatted_address());
        // The title follows the saved preference rather than the radarType field.
        tvTypeRadar.setText(RadarHelper.getTitle(context, PreferenceHelper.getRadarType(context)));

        latitude = address.getGeometry().getLocation().getLat();
        longitude = address.getGeometry().getLocation().getLng();

        // The first address loads the full page. After a load has finished, only the map center
        // and overlay change.
        if (!pageLoaded) {
            loadWebView();
        } else {
            loadRadarAt(latitude, longitude);
        }
    }

    /**
     * Updates the stored center, then runs JavaScript in the page. For lat 48.85 and lng 2.35 the
     * URL is javascript:W.maps.setView([48.85,2.35]). It then reapplies the selected overlay. Any
     * exception is printed and ignored.
     */
    public void loadRadarAt(double lat, double lng) {
        try {
            latitude = lat;
            longitude = lng;

            // Moves the already loaded map to the new position
            String javascriptLocationUrl = "javascript:" + "W.maps.setView([" + lat + "," + lng + "])";
            webViewRadar.loadUrl(javascriptLocationUrl);

            RadarHelper.showOverlay(context, webViewRadar, radarType);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setNavigationArrowsVisible(boolean visible) {
        // Both arrows are shown or hidden together.
        if (visible) {
            ivNextRadar.setVisibility(View.VISIBLE);
            ivPreviousRadar.setVisibility(View.VISIBLE);
        } else {
            ivNextRadar.setVisibility(View.GONE);
            ivPreviousRadar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onItemSelected(MenuHelper.MenuItem menuItem) {
        // The drawer is closed before anything else, even for a null item.
        if (drawerLayoutRadar.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
            drawerLayoutRadar.closeDrawer(Gravity.START | Gravity.LEFT);
        }

        if (menuItem == null) return;
        if (menuItem == MenuHelper.MenuItem.HOME) {
            // HOME first takes the presenter's current address name, while WEATHER_FORECAST
            // returns with addressId unchanged.
            addressId = presenter.getCurrentAddressName();
            returnResult();
        } else if (menuItem == MenuHelper.MenuItem.MANAGER_LOCATION) {
            startActivityForResult(
                    new Intent(context, MyLocationActivity.class),
                    110);
        } else if (menuItem == MenuHelper.MenuItem.WEATHER_FORECAST) {
            returnResult();
        }
    }

    /**
     * Finishes with RESULT_OK. The list-change extra uses its own key as its value, so only its
     * presence carries meaning.
     */
    public void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("ADDRESS_NAME", addressId);
        if (addressListChanged) {
            intent.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", "KEY_ADDRESS_LIST_BE_CHANGED");
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadWebView() {
        // JavaScript is enabled before the first load, because the page and every later
        // javascript: URL in loadRadarAt depend on it.
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        // Coordinates and overlay are appended to the base URL. For 10.5 and 20.25 the result is
        // the base followed by 10.5&lng=20.25&overlay= and the overlay for radarType.
        String url = ApiUrls.getRadarPageUrl() + latitude + "&lng=" + longitude + "&overlay=" + RadarHelper.getOverlay(radarType);
        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setGeolocationEnabled(true);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);

        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, int newProgress) {
                try {
                    // Shows progress as a percent, so 42 becomes "42%". Exceptions are dropped so
                    // a progress update cannot crash the page.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception e) {
                }
            }

            @Override
            public boolean onJsTimeout() {
                if (webViewRadar != null) {
                    // On a script timeout the map is hidden and a network toast appears, then
                    // default handling follows.
                    webViewRadar.setVisibility(View.GONE);
                    UtilsLib.showToast(getActivityContext(), R.string.network_not_found);
                }
                return super.onJsTimeout();
            }
        });

        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start hides the map, shows the progress panel and re-arms the
                // 90-second timeout.
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                scheduleStopLoading();
                DebugLog.loge("\n" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                DebugLog.loge("\n" + url);

                try {
                    if (handler == null) {
                        handler = new Handler();
                    }
                    // Cancels the pending timeout once the page finishes. The handler is created
                    // here as well, in case it is still null.
                    handler.removeCallbacks(stopLoadingTask);
                } catch (Exception ignored) {
                }

                if (rlProgress != null) {
                    rlProgress.setVisibility(View.GONE);
                    webViewRadar.setVisibility(View.VISIBLE);
                }

                // Only on the first load: switch the overlay and center the map once the page has settled
                if (!pageLoaded) {
                    pageLoaded = true;
                    // First load only. After 2500 ms applyTemperatureOverlay runs, and it
                    // recenters and schedules reloadRadar 1500 ms later, which is 4000 ms after
                    // the finish.
                    handler.postDelayed(this::applyTemperatureOverlay, 2500);
                }
            }

            private void applyTemperatureOverlay() {
                // Stops the chain when the progress view reference is gone.
                if (rlProgress == null) return;
                // The temperature overlay is reloaded only when the selected type is something
                // else. The following loadRadarAt then shows the selected type through
                // showOverlay.
                if (!radarType.equalsIgnoreCase(RadarHelper.OverlayType.TEMPERATURE.toString())) {
                    RadarHelper.reloadOverlay(context, webViewRadar, RadarHelper.OverlayType.TEMPERATURE.toString());
                }
                loadRadarAt(latitude, longitude);
                handler.postDelayed(this::reloadRadar, 1500);
            }

            private void reloadRadar() {
                loadRadarAt(latitude, longitude);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {
                // Defers to WebViewClient's default, which cancels the load on a certificate
                // error.
                super.onReceivedSslError(webView, handler, error);
            }

            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError error) {
                // Resource and HTTP errors are only logged, after default handling.
                super.onReceivedError(webView, request, error);
                DebugLog.loge("");
            }

            @Override
            public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse error) {
                super.onReceivedHttpError(webView, request, error);
                DebugLog.loge("");
            }
        });
    }

    private void toggleDropMenu() {
        if (!dropMenuOpen) {
            // A connection is required only to open the menu; closing it works offline.
            if (!UtilsLib.isNetworkConnect(context)) {
                UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                return;
            }
        }

        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);

        // Adds a fresh RadarTypeMenuView on each opening. hideDropMenu removes all child views, so
        // menus do not pile up.
        if (frDropMenuRadar != null) {
            RadarTypeMenuView dropMenu = new RadarTypeMenuView(getActivityContext(), this);
            frDropMenuRadar.addView(dropMenu);
        }
    }

    private void hideDropMenu() {
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    /**
     * Timeout task: it stops the page load and hides the progress panel. The WebView stays in the
     * state onPageStarted left it.
     */
    Runnable stopLoadingTask = new Runnable() {
        @Override
        public void run() {
            if (webViewRadar != null) {
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    // Gives up loading the page after 90 seconds
    private void scheduleStopLoading() {
        if (handler == null) {
            handler = new Handler();
        }
        // Removing the pending task first keeps a single timer, so each page start restarts the
        // full 90000 ms window.
        handler.removeCallbacks(stopLoadingTask);
        handler.postDelayed(stopLoadingTask, 1000 * 90);
    }

    public void loadAds() {
        // A banner is built only when ads are enabled and the network is up. It is kept in the
        // static AdHolder.bannerAdView, hidden on load failure and shown once loaded.
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(context)) {
            AdHolder.bannerAdView = AdsHelper.createBanner(getActivityContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AdHolder.bannerAdView != null) {
                        AdHolder.bannerAdView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AdHolder.bannerAdView != null) {
                        AdHolder.bannerAdView.setVisibility(View.VISIBLE);
                    }
                }
            });
            AdsHelper.addAdView(llAdsRadar, AdHolder.bannerAdView);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With RESULT_OK and code 110, data is read without a null check. When both extras are
        // present, addressId is reloaded first and then the returned formatted address.
        if (resultCode == RESULT_OK) {
            if (requestCode == 110) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    addressListChanged = true;
                    presenter.loadAddress(addressId);
                    WeatherUtils.notifyAddressListChanged(this);
                }

                if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                    String formatted_address = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                    presenter.loadAddress(formatted_address);
                }
            }
        }
        // The drawer menu asks for the overlay permission through this activity, so its answer is
        // passed on to the menu, which handles 1102.
        Fragment navigationMenu = getSupportFragmentManager().findFragmentByTag("TAG_NAVIGATION_MENU");
        if (requestCode == RuntimePermissions.REQUEST_OVERLAY_LOCK_SCREEN && navigationMenu != null) {
            navigationMenu.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer, then pops the fragment back stack. Otherwise it leaves
        // through returnResult, so the caller still gets the address.
        if (drawerLayoutRadar.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
            drawerLayoutRadar.closeDrawer(Gravity.START | Gravity.LEFT);
            return;
        }
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else {
            returnResult();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is detached before teardown, pending page callbacks are dropped and the
        // WebView is destroyed. Failures are ignored so super.onDestroy always runs.
        try {
            presenter.detachView();
            webViewRadar.stopLoading();
            if (handler != null) handler.removeCallbacksAndMessages(null);
            webViewRadar.destroy();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }
}
