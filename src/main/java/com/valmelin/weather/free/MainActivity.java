/*
 * Runs the weather home screen: a splash that waits for an open-app interstitial, location
 * detection by a GPS service or an IP lookup, a pager of saved addresses, the weather background,
 * the drawer, the lock screen toggle and the back and exit flow. onCreate binds views, registers
 * five receivers, builds the screen and starts the splash countdown. continueStartup then runs
 * once, either from finishSplash or after the ad closes. Receivers, activity results and IP lookup
 * callbacks all refill the shared addressList from ApplicationModules and pass it through
 * ensureAdCard so an advertisement card ends it. They then rebuild or refresh the pager, while
 * flags such as locating, hasWidgetExtra, networkError and stopped carry state between these
 * callbacks.
 */
package com.valmelin.weather.free;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmelin.lib.LibraryInitializer;
import com.valmelin.lib.RateManager;
import com.valmelin.weather.free.base.BaseActivity;
import com.valmelin.weather.free.activities.MyLocationActivity;
import com.valmelin.weather.free.activities.radar.RadarActivity;
import com.valmelin.weather.free.adapters.AddressPagerAdapter;
import com.valmelin.weather.free.custom.CustomViewPager;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.fragments.AlertsFragment;
import com.valmelin.weather.free.fragments.ForecastFragment;
import com.valmelin.weather.free.fragments.HomeWeatherFragment;
import com.valmelin.weather.free.fragments.NavigationDrawerFragment;
import com.valmelin.weather.free.models.Event;
import com.valmelin.weather.free.models.FamousCity;
import com.valmelin.weather.free.models.LiveBackgroundRes;
import com.valmelin.weather.free.models.LocationNetwork;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;
import com.valmelin.weather.free.network.IpLocationRequester;
import com.valmelin.weather.free.network.RequestType;
import com.valmelin.weather.free.news.NewsPrefs;
import com.valmelin.weather.free.service.LocationService;
import com.valmelin.weather.free.service.OngoingNotificationService;
import com.valmelin.weather.free.service.ServiceLockScreen;
import com.valmelin.weather.free.utils.AdsHelper;
import com.valmelin.weather.free.utils.AppActions;
import com.valmelin.weather.free.utils.AutoStartHelper;
import com.valmelin.weather.free.utils.FamousCityStore;
import com.valmelin.weather.free.utils.LocaleContextHelper;
import com.valmelin.weather.free.utils.NotificationHelper;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.video.VideoBackgroundPlayer;
import com.valmelin.weather.free.weather.AppGlobals;
import com.valmelin.weather.free.weather.customview.PagerIndicatorListener;
import com.valmelin.weather.free.weather.indicator.CirclePageIndicator;
import com.valmelin.weather.free.weather.listener.LockStateListener;
import com.valmelin.weather.free.weather.listener.OnSingleClickListener;
import com.valmelin.weather.free.widget_guide.AppWidgetSettingActivity;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavigationDrawerFragment.NavigationDrawerCallbacks, LockStateListener {

    /**
     * Splash length in milliseconds, and also the delay before the library and banner ads are set
     * up. The free build adds 5000 ms of ad wait, so its countdown lasts 7000 ms, while the pro
     * build's lasts 2000 ms.
     */
    private static int                        splashDuration           = 2000;
    /**
     * Set to the running activity in onCreate; getInstance hands it out.
     */
    public static MainActivity                instance;
    /**
     * Static reference to the drawer fragment, looked up in initViews. Receivers and event
     * handlers check it for null before use.
     */
    public static NavigationDrawerFragment    drawerFragment;
    /**
     * Created lazily by startMarquee and reused, so the pending marquee switch can be cancelled
     * and posted again.
     */
    Handler                                   handler;
    public HomeWeatherFragment                homeWeatherFragment;
    public ForecastFragment                   forecastFragment;
    public AlertsFragment                     alertsFragment;
    @BindView(R.id.progress_loading)
    FrameLayout                               mProgressLoading;
    private CirclePageIndicator               pageIndicator;
    private Toolbar                           toolbar;
    private TextView                          titleText;
    private AddressPagerAdapter               pagerAdapter;
    private View                              splashView;
    private PagerIndicatorListener            pagerIndicatorListener;
    /**
     * Copy of the current-location preference taken at start-up; it decides whether the location
     * button shows in initViews.
     */
    private boolean                           currentLocationEnabled;
    private LinearLayout                      locationLayout;
    private LinearLayout                      titleToolbarLayout;
    private ProgressDialog                    progressDialog;
    /**
     * Addresses behind the pager. Each method that refills it passes it through ensureAdCard, so
     * after a refill it ends with one advertisement card and is never empty.
     */
    private ArrayList<Address>                addressList              = new ArrayList<>();
    private CustomViewPager                   viewPager;
    private ConnectivityManager               connectivityManager;
    private ImageView                         homeImage;
    private ImageView                         locationImage;
    /**
     * Cached lock-screen preference, read again in onLockClick and updateLockIcon before use.
     */
    private boolean                           lockScreenEnabled        = false;
    private LinearLayout                      lockHomeLayout;
    private TextView                          lockHomeText;
    /**
     * Holds the latest no-network dialog so a returning connection or the Wi-Fi settings result
     * can dismiss it.
     */
    private AlertDialog                       locationAlertDialog;
    private ImageView                         giftImage;
    private ImageView                         lockImage;
    /**
     * Loaded from the KEY_FIRT_SETTINGS preference. While it is true, a disabled GPS brings up the
     * GPS settings dialog once, after which both the field and the preference become false.
     */
    private boolean                           firstSettingsPending     = false;
    /**
     * Taken from the launch intent's KEY_HAS_WIDGET extra. While it is true, address reloads and
     * IP results select widgetLocation again; the location button clears it so a fresh fix is not
     * overridden.
     */
    private boolean                           hasWidgetExtra;
    private RelativeLayout                    videoLayout;
    private RelativeLayout                    optionHomeLayout;
    /**
     * Set by the location button. While it is true, the next location result jumps the pager to
     * page 1, and cancelling the GPS dialog falls back to the IP lookup.
     */
    private boolean                           locating                 = false;
    /**
     * Reload attempts for the gift interstitial; it is reset after three failed reloads or when
     * the ad closes.
     */
    private int                               adRetryCount             = 0;
    /**
     * Retry counters for the three banner slots: each failure bumps the counter and retries with a
     * backup unit id, at most twice, and then the counter returns to 0.
     */
    private int                               bannerRetryCount         = 0;
    private int                               bannerPageRetryCount     = 0;
    private int                               exitBannerRetryCount     = 0;
    /**
     * Retry counter for the open-app interstitial, following the same two-retry scheme as the
     * banners.
     */
    private int                               openAppAdRetryCount      = 0;
    /**
     * Counts returns to the home page for showInterstitialAd, whether or not an ad was shown.
     */
    private int                               adShownCount             = 0;
    /**
     * Set by showNoNetwork. While it is true, back press skips the rate dialog and the radar
     * screen is asked to hide rating.
     */
    public boolean                            networkError             = false;
    /**
     * Set when the launch intent carries OPEN_APP_SETTINGS. It opens the navigation menu shortly
     * after start and suppresses the pro version offer.
     */
    public boolean                            openSettingsRequested    = false;
    /**
     * True from onStop until onResume; finishSplash reads it so the open-app ad is not shown while
     * the screen is hidden.
     */
    public volatile boolean                   stopped                  = false;
    /**
     * Set by the locale receiver; onRestoreInstanceState then restarts the activity so all text
     * uses the new language.
     */
    public volatile boolean                   localeChanged            = false;
    /**
     * Read by onWeatherResult and onWeatherError before they touch any views.
     */
    public volatile boolean                   alive                    = true;
    /**
     * Set once the open-app interstitial has shown on a return home; from then on exitWithAd goes
     * straight to the exit dialog.
     */
    public volatile boolean                   interstitialShown        = false;
    /**
     * Set when finishSplash shows the ad; onAdClosed clears it and runs continueStartup, so
     * start-up continues only once.
     */
    private volatile boolean                  pendingLoadAfterAd       = false;
    /**
     * Set by exitWithAd; onAdOpened clears it and builds the exit dialog.
     */
    private volatile boolean                  pendingExitAd            = false;
    /**
     * Drives the 100 ms polling in exitRunnable.
     */
    private Handler                           exitHandler              = new Handler();
    /**
     * Video resource for the current weather in live mode; updateBackground and openNavigationMenu
     * replay it when the home page returns.
     */
    private int                               videoBackgroundRes       = 0;
    /**
     * Last background key applied in live mode; a repeat of the same key keeps the playing clip
     * instead of switching.
     */
    private String                            currentBackgroundKey     = null;
    private LockStateListener                 lockStateListener;
    /**
     * Open-app interstitial from loadOpenAppAd. It is shown at the end of the splash, on some
     * returns home and before exit, and is set to null when loading gives up.
     */
    private InterstitialAd                    interstitialAd;
    private IpLocationRequester               ipLocationRequester;
    private CountDownTimer                    splashTimer;
    private VideoBackgroundPlayer             videoBackgroundPlayer;
    private MaterialDialog                    newsPermissionDialog;
    private MaterialDialog                    proVersionDialog;
    /**
     * Address name sent by a widget in KEY_LOCATION_WIDGET; selectAddressByName matches it without
     * regard to case.
     */
    private String                            widgetLocation;
    /**
     * Holds a drawable resource id when the live background is off and a color value when it is
     * on, depending on which branch of setBackgroundKey wrote it. The value 0 means nothing has
     * been set yet.
     */
    private int                               backgroundColor;
    /**
     * Last title passed to setTitle; it is put back when a fragment is left.
     */
    private String                            currentTitle;
    private AlertDialog                       exitDialog;
    @BindView(R.id.iv_dark_background)
    ImageView                                 ivDarkBackground;

    @Override
    protected void onStop() {
        // finishSplash reads this flag, so a splash that ends while the screen is hidden continues
        // start-up without the ad.
        stopped = true;
        WeatherUtils.setKeepScreenOn(this, false);
        super.onStop();
    }

    public void setLockStateListener(LockStateListener lockStateListener) {
        this.lockStateListener = lockStateListener;
    }

    @BindView(R.id.iv_warning_auto_start_manager)
    AppCompatImageView ivWarningAutoStartManager;

    /**
     * Runs when a button of the auto-start dialog is pressed. It hides the toolbar warning and
     * lets the drawer refresh its auto-start entry.
     */
    public MaterialDialog.SingleButtonCallback autoStartDialogListener = (dialog, action) -> {
        ivWarningAutoStartManager.setVisibility(View.GONE);
        if (drawerFragment != null)
            drawerFragment.updateAutoStartVisibility();
    };

    /**
     * Handles broadcasts from the location service. An intent with the DETECT_LOCATION extra
     * starts the IP lookup; any other intent means new addresses were stored, so the list is
     * reloaded and the pager rebuilt or refreshed.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("DETECT_LOCATION")) {
                requestLocationByIp(true);
            } else {
                // Closes the progress dialog opened by the location button or the location
                // settings flow.
                dismissProgressDialog();
                List<Address> list = ApplicationModules.getAddressList(context);
                addressList.clear();
                addressList.addAll(list);
                ensureAdCard(addressList);
                // The first call builds the adapter; later calls only refresh it, which keeps the
                // page the user is on.
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                // locating is set by the location button. Only then does a fresh location move the
                // pager to page 1, the first address; it is cleared once the pager has moved.
                if (viewPager != null && addressList.size() >= 2 && locating) {
                    locating = false;
                    viewPager.setCurrentItem(1);
                }
                // Weather for page 1 is reloaded whether the pager moved there just now or was
                // already showing it.
                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.loadWeather(1);
                }
            }
        }
    };

    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only flags the change; the restart itself happens in onRestoreInstanceState.
            localeChanged = true;
        }
    };

    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every connectivity change. Both the check and the handling swallow
            // exceptions, so a failure leaves the screen as it was.
            boolean connected = false;
            try {
                connected = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception e) {
            }
            try {
                if (connected) {
                    // A returning connection makes the no-network dialog pointless, so it is
                    // closed.
                    if (locationAlertDialog != null && locationAlertDialog.isShowing()) {
                        locationAlertDialog.dismiss();
                    }
                    boolean locationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    // With current location on but no stored current address, the IP lookup
                    // supplies one. In every other case the stored list is reloaded and the pager
                    // rebuilt.
                    if (ApplicationModules.getCurrentAddress(getContext()) == null && locationEnabled) {
                        requestLocationByIp(true);
                    } else {
                        reloadAddresses();
                    }
                } else {
                    dismissProgressDialog();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG)
                            .show();
                }
            } catch (Exception e) {
            }
        }
    };

    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Keeps the home lock icon and the drawer switch in step with the preference when
            // another screen changes it.
            if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (drawerFragment != null) {
                drawerFragment.updateLockScreenSwitch();
            }
        }
    };

    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards each minute tick to the listener held in AppGlobals.
            AppGlobals.timeTickListener.onTimeTick();
        }
    };

    /**
     * Returns the activity stored by onCreate, creating an object when none is stored.
     */
    public static MainActivity getInstance() {
        if (instance == null) instance = new MainActivity();
        return instance;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state means the framework does not restore saved
        // fragments, so the screen is always built afresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        // Binding must come before initViews, which uses the bound views ivWarningAutoStartManager
        // and ivDarkBackground, and before the splash, which uses mProgressLoading.
        ButterKnife.bind(this);
        RateManager.language = LocaleContextHelper.getLocale(this.getResources()).getLanguage();
        BaseApplication.mainActivityAlive = true;
        UtilsLib.preventCrashError(this);
        ipLocationRequester = new IpLocationRequester(this);
        firstSettingsPending = PreferenceHelper.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // Each receiver registered here is unregistered in onDestroy.
        this.registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        this.registerReceiver(this.localeReceiver, new IntentFilter("android.intent.action.LOCALE_CHANGED"));
        this.registerReceiver(this.locationReceiver, new IntentFilter("com.valmelin.weather.freeBROADCAST_LOCATION_SERVICE_ACTION"));
        this.registerReceiver(this.lockReceiver, new IntentFilter("com.valmelin.weather.free.weather.unlock"));
        this.registerReceiver(this.timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // initViews assigns splashView, drawerFragment and the pager, which the calls below rely
        // on: checkAutoStartManager talks to the drawer and startSplashCountdown shows the splash
        // view.
        initViews();
        checkAutoStartManager();
        // Requests the open-app interstitial that the splash countdown waits for.
        new Thread(this::loadOpenAppAdAsync).run();
        startSplashCountdown();
        openWidgetSettingsIfRequested();
        loadFamousCities();
        // Library set-up and the banner loads wait one splash length, 2000 ms.
        new Handler().postDelayed(this::initLibraryAndBanners, splashDuration);
        scheduleClearOldWeather();
        EventBus.getDefault().register(this);
        // Marks the no-network state at once, so the pager and drawer reflect it before any
        // request fails.
        if (!UtilsLib.isNetworkConnect(this)) {
            showNoNetwork();
        }
    }

    private void loadOpenAppAdAsync() {
        loadOpenAppAd(getString(R.string.interstitial_open_app));
    }

    private void initLibraryAndBanners() {
        initLibrary();
        loadAllBannerAds();
    }

    /**
     * Receives app-wide EventBus events on the main thread. Events other than the four handled
     * here are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(Event event) {
        if (event == Event.DARK_BACKGROUND_ENABLE) {
            updateDarkBackground();
        } else if (event == Event.RECREATE_APP) {
            recreate();
        } else if (event == Event.OPEN_NAV_MENU) {
            openNavigationMenu();
        } else if (event == Event.CHECK_AUTO_START_MANAGER) {
            checkAutoStartManager();
        }
    }

    /**
     * Decides whether the auto-start warning shows. It only matters when at least one background
     * feature is on: ongoing notification, daily notification, weather alerts or widget auto
     * update. With none of them on, the warning is hidden and the drawer refreshed.
     */
    public void checkAutoStartManager() {
        if (!WeatherUtils.isOngoingNotificationEnabled(getContext()) && !WeatherUtils.isDailyNotificationEnabled(getContext())
                && !WeatherUtils.isWeatherAlertEnabled(getContext()) && !WeatherUtils.isWidgetAutoUpdateEnabled(getContext())) {
            DebugLog.loge("RETURN when do not any background running function have enabled");
            if (ivWarningAutoStartManager != null)
                ivWarningAutoStartManager.setVisibility(View.GONE);
            if (drawerFragment != null)
                drawerFragment.updateAutoStartVisibility();
            return;
        }
        // A warning that is already visible stays as it is, so repeated checks do not redo the
        // helper's decision.
        if (ivWarningAutoStartManager != null && ivWarningAutoStartManager.getVisibility() == View.VISIBLE)
            return;
        // The helper picks either the toolbar warning icon or an entry in the drawer.
        if (AutoStartHelper.shouldShowEnableAutoStart(getContext())) {
            DebugLog.loge("shouldShowEnableAutoStart");
            if (AutoStartHelper.shouldShowWarningIcon(getContext())) {
                ivWarningAutoStartManager.setVisibility(View.VISIBLE);
            } else {
                if (drawerFragment != null)
                    drawerFragment.showAutoStartManager();
            }
        } else {
            ivWarningAutoStartManager.setVisibility(View.GONE);
            if (drawerFragment != null)
                drawerFragment.updateAutoStartVisibility();
        }
    }

    /**
     * Continues start-up after the splash. Location is only pursued when a network is available:
     * without permission it asks for it, and on first run with GPS off it shows the GPS settings
     * dialog once. Otherwise it starts the location service.
     */
    private void continueStartup() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettingsPending) {
                    firstSettingsPending = false;
                    PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, this.getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationTracking();
                }
            } else {
                RuntimePermissions.requestLocationPermission(this.getContext());
            }
        }
        // These steps run even without a network: the lock screen service state, the settings
        // request, the pro version offer and the news permission prompt.
        updateLockScreenService();
        checkOpenAppSettings();
        scheduleProVersionCheck();
        showNewsPermissionDialog(true);
    }

    private void finishSplash() {
        // continueStartup must run exactly once: either here, or from the listener's onAdClosed() once
        // pendingLoadAfterAd is set. While the activity is stopped the ad is skipped and startup
        // continues directly.
        if (stopped || interstitialAd == null || !interstitialAd.isLoaded()) {
            continueStartup();
            mProgressLoading.setVisibility(View.GONE);
        } else {
            pendingLoadAfterAd = true;
            interstitialAd.show();
        }
        // The splash view goes away in both branches. The progress overlay stays up while the ad
        // shows and is hidden when the ad closes.
        splashView.setVisibility(View.GONE);
    }

    /**
     * Shows the splash and progress overlay, then ticks every 100 ms. In the free build the timer
     * runs 7000 ms: the splash view hides after 2000 ms, but start-up keeps waiting while an ad
     * object exists that is not loaded or the activity is not visible. For example, an ad that
     * loads 3500 ms in ends the wait at the next tick; one that never loads leaves onFinish to
     * continue at 7000 ms.
     */
    private void startSplashCountdown() {
        splashView.setVisibility(View.VISIBLE);
        mProgressLoading.setVisibility(View.VISIBLE);
        final long duration = splashDuration;
        final long total = duration + (AppConfig.isProVersion ? 0L : 5000L);
        this.splashTimer = new CountDownTimer(total, 100L) {
            public void onTick(long millisUntilFinished) {
                // Keep waiting while the open-app ad is not ready; finish early when it is ready or missing
                if (interstitialAd != null
                        && (interstitialAd == null || !interstitialAd.isLoaded() || !BaseApplication.isActivityVisible())) {
                    // Elapsed time is the total minus the remainder: with 7000 ms total and 4800
                    // ms left, 2200 ms have passed, which is beyond the 2000 ms splash.
                    if (total - millisUntilFinished >= duration) {
                        splashView.setVisibility(View.GONE);
                    }
                    return;
                }
                // Cancelled so that onFinish does not call finishSplash a second time.
                splashTimer.cancel();
                finishSplash();
            }

            public void onFinish() {
                finishSplash();
            }
        };
        this.splashTimer.start();
    }

    /**
     * Opens the widget settings screen when the launch intent asks for it. The extra is removed so
     * a later pass over the same intent does not open the screen again.
     */
    public void openWidgetSettingsIfRequested() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("OPEN_WIDGET_SETTINGS")) {
            startActivity(new Intent(getContext(), AppWidgetSettingActivity.class));
            getIntent().removeExtra("OPEN_WIDGET_SETTINGS");
        }
    }

    /**
     * The same flag also stops scheduleProVersionCheck, which continueStartup calls right after
     * this, from offering the pro version.
     */
    public void checkOpenAppSettings() {
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("OPEN_APP_SETTINGS"))
            openSettingsRequested = true;
        new Handler().postDelayed(this::openMenuIfRequested, 200);
    }

    private void openMenuIfRequested() {
        if (openSettingsRequested)
            openNavigationMenu();
    }

    public void exitWithAd() {
        // If the home interstitial was already shown this session, exit goes straight to the
        // dialog. pendingExitAd makes the listener's onAdOpened() open the exit dialog after the ad.
        if (interstitialAd != null && interstitialAd.isLoaded() && !interstitialShown) {
            pendingExitAd = true;
            interstitialAd.show();
        } else {
            showExitDialog();
        }
    }

    /**
     * Counts how often the overlay permission prompt for news was declined;
     * isOverlayCancelLimitReached treats two or more as the limit.
     */
    private void increaseOverlayCancelCount() {
        int count = SharedPreference.getInt(this, "com.valmelin.weather.freeCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        SharedPreference.setInt(this, "com.valmelin.weather.freeCOUNT_CANCEL_OVERLAY_PERMISSION", count + 1);
    }

    private boolean isOverlayCancelLimitReached() {
        int count = SharedPreference.getInt(this, "com.valmelin.weather.freeCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return count >= 2;
    }

    /**
     * Asks for the draw-over-apps permission that news needs, but only while news is on and the
     * permission is missing. A prompt that is already showing is not shown twice. With showOnce
     * set and two earlier declines, news is turned off instead of asking a third time.
     */
    public void showNewsPermissionDialog(boolean showOnce) {
        if (NewsPrefs.isWeatherNewsEnabled(getContext()) && !WeatherUtils.canDrawOverlays(this)) {
            if (this.newsPermissionDialog != null && this.newsPermissionDialog.isShowing()) {
                return;
            }
            if (isOverlayCancelLimitReached() && showOnce) {
                NewsPrefs.setWeatherNewsEnabled(getContext(), false);
                return;
            }
            this.newsPermissionDialog = new MaterialDialog.Builder(getContext()).title(R.string.lbl_today_weather_news)
                    .content(R.string.lbl_description_today_weather_news_permission)
                    .negativeText(R.string.button_cancel).onNegative(this::onNewsPermissionDeclined)
                    .positiveText(R.string.lbl_grant).onPositive(this::onNewsPermissionGranted).build();
            this.newsPermissionDialog.show();
        }
    }

    private void onNewsPermissionDeclined(MaterialDialog dialog, DialogAction action) {
        increaseOverlayCancelCount();
    }

    private void onNewsPermissionGranted(MaterialDialog dialog, DialogAction action) {
        RuntimePermissions.requestOverlayPermission(this);
    }

    /**
     * Loads the open-app interstitial when ads are on and a network is up. On failure it retries
     * up to two times with backup unit ids: the first failure loads retry_1, the second retry_2,
     * and the third clears the ad and resets the counter. The listener also finishes the exit and
     * start-up flows that the ad interrupts.
     */
    private void loadOpenAppAd(final String adUnitId) {
        if (AppConfig.adsEnabled) {
            if (UtilsLib.isNetworkConnect(getContext())) {
                interstitialAd = AdsHelper.loadInterstitial(getContext(), adUnitId, new AdListener() {
                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        // When retries are not wanted, the ad is dropped at once so the splash
                        // stops waiting for it at its next tick.
                        if (!WeatherUtils.shouldRetryAds()) {
                            interstitialAd = null;
                            return;
                        }
                        DebugLog.loge("\n---\nadsId: " + adUnitId + "\ntryToReloadInterstitialOPA: " + openAppAdRetryCount + "\n---");
                        if (openAppAdRetryCount < 2) {
                            openAppAdRetryCount++;
                            if (openAppAdRetryCount == 1) {
                                loadOpenAppAd(getString(R.string.interstitial_open_app_retry_1));
                            } else if (openAppAdRetryCount == 2) {
                                loadOpenAppAd(getString(R.string.interstitial_open_app_retry_2));
                            }
                        } else {
                            interstitialAd = null;
                            openAppAdRetryCount = 0;
                        }
                    }

                    // The exit dialog is built as the ad opens, so it is already there when the ad
                    // closes.
                    public void onAdOpened() {
                        super.onAdOpened();
                        if (pendingExitAd) {
                            pendingExitAd = false;
                            showExitDialog();
                        }
                    }

                    public void onAdClosed() {
                        super.onAdClosed();
                        if (pendingLoadAfterAd) {
                            pendingLoadAfterAd = false;
                            mProgressLoading.setVisibility(View.GONE);
                            continueStartup();
                        }
                    }
                });
            }
        }
    }

    /**
     * Old hourly weather is cleared 3000 ms after start.
     */
    private void scheduleClearOldWeather() {
        new Handler().postDelayed(this::clearOldWeatherData, 3000);
    }

    private void clearOldWeatherData() {
        ApplicationModules.getInstance().clearOldDataOfHourlyWeather(getContext());
    }

    /**
     * Skipped in the pro build and when the launch asked for settings; otherwise the check runs
     * 500 ms later.
     */
    private void scheduleProVersionCheck() {
        if (!AppConfig.isProVersion && !this.openSettingsRequested) {
            new Handler().postDelayed(this::checkProVersionCount, 500);
        }
    }

    // Shows the pro version offer on the third launch and then on every fifth one
    private void checkProVersionCount() {
        if (!SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
            // Launches 1 and 2 store 1 and 2. Launch 3 stores 3, shows the offer and resets the
            // count to 5, so launch 8 reaches 10, launch 13 reaches 15, and so on. Answering OK or
            // No thanks stops the offers for good; Later only closes the dialog.
            int count = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0) + 1;
            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", count);
            if (count > 0 && (count == 3 || count % 5 == 0)) {
                if (count == 3) {
                    SharedPreference.setInt(this.getContext(), "GET_PRO_APP_VERSION", 5);
                }
                showProVersionDialog();
            }
        }
    }

    public void showProVersionDialog() {
        // The dialog is built once per activity; after that, calls do nothing.
        if (this.proVersionDialog == null) {
            this.proVersionDialog = new MaterialDialog.Builder(this).content(R.string.lbl_get_pro_version_title)
                    .neutralText(getString(R.string.lbl_later))
                    .positiveText(getString(R.string.lbl_ok)).onPositive(this::onProVersionOk)
                    .negativeText(getString(R.string.lbl_no_thanks)).onNegative(this::onProVersionNoThanks).build();
            // show() can throw when the window is no longer valid; the failure is only logged.
            try {
                this.proVersionDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Both OK and No thanks disable further offers; OK also opens the full version.
     */
    private void onProVersionOk(MaterialDialog dialog, DialogAction action) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        AppActions.openFullVersion(this.getContext());
    }

    private void onProVersionNoThanks(MaterialDialog dialog, DialogAction action) {
        SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }

    /**
     * Starts the location service whatever the accuracy mode. When GPS is on but the mode is not
     * high accuracy, a dialog first offers the location settings. The return value is true in
     * every case.
     */
    public boolean startLocationTracking() {
        if (!isLocationEnabled() && isGpsEnabled()) {
            showGpsLowAccuracyDialog();
        }
        Intent trackingIntent = new Intent(this, LocationService.class);
        startService(trackingIntent);
        return true;
    }

    public boolean isLocationEnabled() {
        // On KitKat and later this is true only in high accuracy mode, so battery saving and
        // device-only modes count as off. Earlier versions count any allowed provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(this.getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(this.getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    private void showGpsLowAccuracyDialog() {
        new MaterialDialog.Builder(getContext()).content(R.string.lbl_alert_gps_low_accuracy_mode)
                .cancelable(false).negativeText(R.string.button_cancel).onNegative(this::onGpsDialogCancel)
                .positiveText(R.string.settings).onPositive(this::onGpsDialogSettings).build().show();
    }

    /**
     * Cancel ends the button's location request and closes the progress dialog.
     */
    private void onGpsDialogCancel(MaterialDialog dialog, DialogAction action) {
        this.locating = false;
        dismissProgressDialog();
    }

    /**
     * Request code 116 is handled in onActivityResult, which starts tracking when GPS is on and
     * falls back to the IP lookup otherwise.
     */
    private void onGpsDialogSettings(MaterialDialog dialog, DialogAction action) {
        Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
        startActivityForResult(intent, 116);
    }

    /**
     * Refreshes the current pager page and any detail fragment still held. Each one is
     * null-checked because handleBack clears the fragment fields.
     */
    private void refreshFragments() {
        if (pagerAdapter != null && viewPager != null) {
            pagerAdapter.refreshPage(viewPager.getCurrentItem());
        }
        if (forecastFragment != null) {
            forecastFragment.refresh();
        }
        if (homeWeatherFragment != null) {
            homeWeatherFragment.refresh();
        }
        if (alertsFragment != null) {
            alertsFragment.refresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (WeatherUtils.isLiveBackgroundEnabled()) {
            // Resumes the video background that onPause paused.
            this.videoBackgroundPlayer.resume();
        }
        // Clearing stopped lets a later finishSplash show the ad again.
        stopped = false;
        BaseApplication.activityResumed();
        updateLockIcon();
        refreshFragments();
        if (pagerAdapter != null) {
            pagerAdapter.resumePage(viewPager.getCurrentItem());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BaseApplication.activityPaused();
        if (WeatherUtils.isLiveBackgroundEnabled()) {
            this.videoBackgroundPlayer.pause();
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared first, so IP lookup callbacks that arrive after destruction are ignored by
        // onWeatherResult and onWeatherError.
        alive = false;
        // A countdown still running would carry on the start-up on this finished screen.
        if (splashTimer != null) splashTimer.cancel();
        // Each of the five receivers registered in onCreate is unregistered here.
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        EventBus.getDefault().unregister(this);
        BaseApplication.mainActivityAlive = false;
        super.onDestroy();
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // After a locale change the activity restarts in a fresh task so every view uses the new
        // language; without a change nothing happens here.
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    /**
     * The three banners load independently, and each keeps its own retry counter.
     */
    private void loadAllBannerAds() {
        if (AppConfig.adsEnabled) {
            if (AppConfig.adsEnabled) new Thread(this::loadBannerAd).run();
            if (AppConfig.adsEnabled) new Thread(this::loadBannerPageAd).run();
            if (AppConfig.adsEnabled) new Thread(this::loadExitBannerAd).run();
        }
    }

    private void loadBannerAd() {
        loadBannerAds(getContext().getResources().getString(R.string.banner_ads));
    }

    private void loadBannerPageAd() {
        loadBannerPageAds(getString(R.string.banner_medium_ads_page));
    }

    private void loadExitBannerAd() {
        loadExitDialogBanner(getString(R.string.banner_medium_exit_dialog));
    }

    /**
     * Loads the top banner into AppGlobals.bannerAdView. Each failure hides it and, when retries
     * are wanted, detaches the old view before loading the next backup unit, since the new load
     * replaces the global view. There are at most two retries, then the counter resets. A
     * successful load shows the banner and refreshes the pages.
     */
    private void loadBannerAds(final String adUnitId) {
        AppGlobals.bannerAdView = AdsHelper.loadBanner(this.getContext(), adUnitId, new AdListener() {
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                if (AppGlobals.bannerAdView != null)
                    AppGlobals.bannerAdView.setVisibility(View.GONE);
                if (!WeatherUtils.shouldRetryAds()) return;
                DebugLog.loge("\n---\nadsId: " + adUnitId + "\ntryToReloadBannerAds: " + bannerRetryCount + "\n---");
                if (bannerRetryCount < 2) {
                    if (AppGlobals.bannerAdView != null && AppGlobals.bannerAdView.getParent() != null) {
                        ViewGroup parent = (ViewGroup) AppGlobals.bannerAdView.getParent();
                        parent.removeView(AppGlobals.bannerAdView);
                    }
                    bannerRetryCount++;
                    if (bannerRetryCount == 1) {
                        loadBannerAds(getString(R.string.banner_ads_retry_1));
                    } else if (bannerRetryCount == 2) {
                        loadBannerAds(getString(R.string.banner_ads_retry_2));
                    }
                } else {
                    bannerRetryCount = 0;
                }
            }

            public void onAdLoaded() {
                super.onAdLoaded();
                bannerRetryCount = 0;
                AppGlobals.bannerAdView.setVisibility(View.VISIBLE);
                refreshFragments();
            }
        });
    }

    /**
     * Same retry scheme for the medium banner held in AppGlobals.pageBannerAdView; unlike the top
     * banner, a successful load does not refresh the pages.
     */
    private void loadBannerPageAds(final String adUnitId) {
        AppGlobals.pageBannerAdView = AdsHelper.loadMediumBanner(getContext(), adUnitId, new AdListener() {
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AppGlobals.pageBannerAdView.setVisibility(View.GONE);
                if (!WeatherUtils.shouldRetryAds()) return;
                DebugLog.loge("\n---\nadsId: " + adUnitId + "\ntryToReloadBannerAdsPage: " + bannerPageRetryCount + "\n---");
                if (bannerPageRetryCount < 2) {
                    if (AppGlobals.pageBannerAdView != null && AppGlobals.pageBannerAdView.getParent() != null) {
                        ViewGroup parent = (ViewGroup) AppGlobals.pageBannerAdView.getParent();
                        parent.removeView(AppGlobals.pageBannerAdView);
                    }
                    bannerPageRetryCount++;
                    if (bannerPageRetryCount == 1) {
                        loadBannerPageAds(getString(R.string.banner_medium_ads_page_retry_1));
                    } else if (bannerPageRetryCount == 2) {
                        loadBannerPageAds(getString(R.string.banner_medium_ads_page_retry_2));
                    }
                } else {
                    bannerPageRetryCount = 0;
                }
            }

            public void onAdLoaded() {
                super.onAdLoaded();
                bannerPageRetryCount = 0;
                AppGlobals.pageBannerAdView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Same retry scheme for the medium banner that showExitDialog places inside the exit dialog,
     * held in AppGlobals.exitBannerAdView.
     */
    private void loadExitDialogBanner(final String adUnitId) {
        if (AppConfig.adsEnabled) {
            AppGlobals.exitBannerAdView = AdsHelper.loadMediumBanner(this, adUnitId, new AdListener() {
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AppGlobals.exitBannerAdView != null) {
                        AppGlobals.exitBannerAdView.setVisibility(View.VISIBLE);
                    }
                    exitBannerRetryCount = 0;
                }

                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AppGlobals.exitBannerAdView != null) {
                        AppGlobals.exitBannerAdView.setVisibility(View.GONE);
                    }
                    if (!WeatherUtils.shouldRetryAds()) {
                        return;
                    }
                    DebugLog.loge("\n---\nadsId: " + adUnitId + "\ntryToReloadBannerDialogQuitApp: " + exitBannerRetryCount + "\n---");
                    if (exitBannerRetryCount < 2) {
                        if (AppGlobals.exitBannerAdView != null && AppGlobals.exitBannerAdView.getParent() != null) {
                            ViewGroup parent = (ViewGroup) AppGlobals.exitBannerAdView.getParent();
                            parent.removeView(AppGlobals.exitBannerAdView);
                        }
                        exitBannerRetryCount++;
                        if (exitBannerRetryCount == 1) {
                            loadExitDialogBanner(getString(R.string.banner_medium_exit_dialog_retry_1));
                        } else if (exitBannerRetryCount == 2) {
                            loadExitDialogBanner(getString(R.string.banner_medium_exit_dialog_retry_2));
                        }
                    } else {
                        exitBannerRetryCount = 0;
                    }
                }
            });
        }
    }

    private void loadInterstitialAd() {
        // The gift icon stays hidden until the new ad fires onAdLoaded(), which shows it.
        giftImage.setVisibility(View.GONE);
        if (AppConfig.adsEnabled && UtilsLib.isNetworkConnect(this)) {
            // Creates the gift interstitial held in AppGlobals and attaches a listener that ties
            // the gift icon to the ad's state.
            AppGlobals.giftInterstitialAd = AdsHelper.createInterstitial(this.getContext());
            AppGlobals.giftInterstitialAd.setAdListener(new AdListener() {
                public void onAdLoaded() {
                    giftImage.setVisibility(View.VISIBLE);
                    super.onAdLoaded();
                }

                // The next request goes out at once, and the icon stays hidden until onAdLoaded() fires
                // again.
                public void onAdClosed() {
                    giftImage.setVisibility(View.GONE);
                    adRetryCount = 0;
                    AppGlobals.giftInterstitialAd.loadAd(AdsHelper.buildAdRequest(getContext()));
                }

                // After a failure it reloads up to three times in a row. On the fourth failure the
                // counter resets and no request goes out until the gift is tapped again.
                public void onAdFailedToLoad(int errorCode) {
                    giftImage.setVisibility(View.GONE);
                    if (adRetryCount < 3) {
                        AppGlobals.giftInterstitialAd.loadAd(AdsHelper.buildAdRequest(getContext()));
                        adRetryCount++;
                    } else {
                        adRetryCount = 0;
                    }
                }
            });
        }
    }

    public boolean isGpsEnabled() {
        // Only the GPS provider counts here; network-based location does not.
        return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled("gps");
    }

    /**
     * Shown when location is wanted but GPS is off; it cannot be dismissed without choosing a
     * button.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                // The result is handled under request code 116 in onActivityResult.
                startActivityForResult(intent, 116);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // After the location button the user gets the IP-based location; otherwise the
                // location service starts anyway.
                if (locating) {
                    requestLocationByIp(true);
                } else {
                    Intent locationIntent = new Intent(MainActivity.this, LocationService.class);
                    startService(locationIntent);
                }
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != RuntimePermissions.REQUEST_LOCATION) {
            if (requestCode == 1010 && (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.READ_PHONE_STATE")) {
                UtilsLib.showToast(this, getString(R.string.lbl_alert_phone_state_permission_denied));
            }
        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (isGpsEnabled()) {
                startLocationTracking();
            } else {
                showGpsSettingsDialog();
                // Marks first-run settings as done so continueStartup does not show the GPS dialog
                // again.
                PreferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", false, this.getContext());
            }
        } else {
            // A denial ends the button flow, so a later result does not jump the pager.
            locating = false;
            requestLocationByIp(true);
        }
    }

    /**
     * Opens Wi-Fi settings under request code 115 only when no network is connected, and returns
     * whether it did.
     */
    public boolean openWifiSettingsIfDisconnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnected()) {
            startActivityForResult(new Intent("android.settings.WIFI_SETTINGS"), 115);
            return true;
        }
        return false;
    }

    /**
     * Matches the lock screen service to the preference on each start-up.
     */
    private void updateLockScreenService() {
        if (PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    private void startLockScreenService() {
        Intent intent = new Intent(this, ServiceLockScreen.class);
        startService(intent);
    }

    private void stopLockScreenService() {
        Intent intent = new Intent(this, ServiceLockScreen.class);
        stopService(intent);
    }

    private void initLibrary() {
        // Failures are only logged, so start-up goes on.
        try {
            LibraryInitializer.initialize(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces any progress dialog already showing. The user cannot cancel it, so each flow that
     * opens it has to end in dismissProgressDialog.
     */
    private void showProgressDialog(String message) {
        try {
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the stored addresses into addressList; it runs in initViews before the pager exists.
     */
    private void loadAddressesAndLocation() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(getContext()));
        ensureAdCard(addressList);
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        boolean hasNetwork = WeatherUtils.isNetworkAvailable(this);
        // With network and current location on, a missing or coordinate-less current address
        // starts the IP lookup. Without network the network settings dialog shows.
        if (hasNetwork) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this.getContext());
            if (currentLocationEnabled && (currentAddress == null || currentAddress.getGeometry() == null)) {
                requestLocationByIp(true);
                return;
            }
            return;
        }
        showNetworkSettingsDialog();
    }

    /**
     * Allows one IP lookup at a time; the result arrives in onWeatherResult or onWeatherError.
     * Without a network, or with the current-location preference off, nothing happens, not even
     * the progress dialog.
     */
    private void requestLocationByIp(boolean showProgress) {
        if (!ipLocationRequester.isRequesting()) {
            if (WeatherUtils.isNetworkAvailable(this) && PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
                DebugLog.loge("requestLocationIP");
                if (showProgress) {
                    showProgressDialog(getString(R.string.alert_detecting_data));
                }
                ipLocationRequester.request(getContext());
            }
        }
    }

    /**
     * Builds the no-network dialog and keeps it in locationAlertDialog so a returning connection
     * can close it.
     */
    private void showNetworkSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettingsIfDisconnected();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        this.locationAlertDialog = builder.create();
        this.locationAlertDialog.show();
    }

    /**
     * Builds a new adapter over addressList and wires the pager, the indicator and the page
     * listeners. Any exception is swallowed, which leaves the pager as it was.
     */
    private void setupViewPager() {
        try {
            pagerAdapter = new AddressPagerAdapter(getSupportFragmentManager(), this.addressList);
            viewPager.setAdapter(pagerAdapter);
            pageIndicator.setViewPager(viewPager);
            float density = getResources().getDisplayMetrics().density;
            // Indicator dots get a 5 dp radius, which is 15 px at density 3.
            pageIndicator.setRadius(density * 5.0f);
            pagerIndicatorListener = new PagerIndicatorListener(viewPager, pagerAdapter, addressList);
            pagerIndicatorListener.setPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageSelected(int position) {
                    if (MainActivity.this.pagerAdapter != null) {
                        MainActivity.this.pagerAdapter.selectPage(position);
                    }
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                public void onPageScrollStateChanged(int state) {
                }
            });
            pageIndicator.setOnPageChangeListener(pagerIndicatorListener);
            // With two or more entries the pager opens on page 1, the first address.
            if (addressList.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
            // After ensureAdCard the list holds at least the ad card, so index 0 exists; the title
            // becomes that entry's address.
            setTitle(addressList.get(0).getFormatted_address());
            // A single entry is the ad card alone, so page 0 is loaded.
            if (addressList.size() == 1) {
                pagerAdapter.loadWeather(0);
            }

            // Each page change resets the home background to the partly cloudy color and hides the
            // video layout.
            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageSelected(int position) {
                    int color = ContextCompat.getColor(MainActivity.this, R.color.color_bg_partly_cloudy_day);
                    homeImage.setBackgroundColor(color);
                    videoLayout.clearAnimation();
                    videoLayout.setVisibility(View.GONE);
                }

                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                public void onPageScrollStateChanged(int state) {
                }
            });
        } catch (Exception e) {

        }
    }

    /**
     * Finds the first address whose name matches, ignoring case, and moves the pager to its index
     * plus one, the page offset under which page 1 holds the first address. Without a pager or a
     * match nothing moves.
     */
    private void selectAddressByName(String name) {
        if (this.viewPager == null) {
            return;
        }
        for (int i = 0; i < this.addressList.size(); i++) {
            if (this.addressList.get(i).getFormatted_address().equalsIgnoreCase(name)) {
                this.viewPager.setCurrentItem(i + 1);
                return;
            }
        }
    }

    /**
     * Builds a fresh list instead of refilling addressList, then rebuilds the adapter over it and
     * selects the widget's address again.
     */
    public void reloadAddresses() {
        ArrayList<Address> list = new ArrayList<>(ApplicationModules.getAddressList(this.getContext()));
        ensureAdCard(list);
        addressList = list;
        this.setupViewPager();
        if (hasWidgetExtra) {
            selectAddressByName(widgetLocation);
        }
    }

    /**
     * Sets up the whole home screen. The addresses load before setupViewPager, and the pager and
     * indicator are found before it runs. The widget extras are read before the selection posted
     * 1000 ms later, and drawerFragment is looked up before the lock listener and drawer set-up
     * use it.
     */
    private void initViews() {
        currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        loadAddressesAndLocation();
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        hasWidgetExtra = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        setupViewPager();
        new Handler().postDelayed(this::selectWidgetAddress, 1000);
        splashView = findViewById(R.id.rl_splash);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);
        optionHomeLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleToolbarLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);
        lockHomeLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockHomeText = (TextView) findViewById(R.id.tv_lock_home);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleText = (TextView) toolbar.findViewById(R.id.tvTitle);
        // Shows the advertisement label until setTitle replaces it.
        titleText.setText(getString(R.string.txt_advertisement));
        titleText.setSelected(true);
        giftImage.setVisibility(View.GONE);
        videoLayout = (RelativeLayout) findViewById(R.id.rll_video);
        // With the live background on, a video player is prepared and both layers take the partly
        // cloudy color; otherwise the static bg1 image is loaded.
        if (WeatherUtils.isLiveBackgroundEnabled()) {
            VideoView videoView = (VideoView) findViewById(R.id.videoViewHome);
            videoBackgroundPlayer = new VideoBackgroundPlayer(videoView, getPackageName());
            videoBackgroundPlayer.prepare();
            final int color = ContextCompat.getColor(this, R.color.color_bg_partly_cloudy_day);
            homeImage.setBackgroundColor(color);
            videoLayout.setBackgroundColor(color);
            videoLayout.setVisibility(View.VISIBLE);
        } else {
            WeatherUtils.loadBackground(this, R.drawable.bg1, homeImage);
        }
        ivWarningAutoStartManager.setVisibility(View.GONE);
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setLockStateListener(this);
        DisplayMetrics localDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
        final int widthPixels = localDisplayMetrics.widthPixels;
        assert drawerView != null;
        // The drawer takes 80 percent of the screen width: 1080 px gives 864 px.
        drawerView.getLayoutParams().width = (widthPixels * 8) / 10;
        if (currentLocationEnabled) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.VISIBLE);
        drawerFragment.setupDrawer(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(this.toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // The pager stops taking clicks while the drawer is open.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            public void onDrawerStateChanged(int drawerState) {
            }

            public void onDrawerSlide(View view, float slideOffset) {
            }

            public void onDrawerOpened(View view) {
                viewPager.setClickable(false);
            }

            public void onDrawerClosed(View view) {
                viewPager.setClickable(true);
            }
        });
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        // The title opens the locations screen under request code 110 and locks the drawer closed;
        // handleBack and openNavigationMenu unlock it. Nothing happens while the drawer is open,
        // and without a network the no-network dialog shows.
        titleToolbarLayout.setOnClickListener(new OnSingleClickListener() {
            public void onSingleClick(View v) {
                if (!NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                        Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                        startActivityForResult(intent, 110);
                        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    } else {
                        showNetworkSettingsDialog();
                    }
                }
            }
        });
        assert locationLayout != null;
        locationImage.setOnClickListener(this::onLocationClick);
        this.giftImage.setOnClickListener(this::onGiftClick);
        this.lockHomeLayout.setOnClickListener(this::onLockClick);
        updateLockIcon();
        updateDarkBackground();
    }

    private void selectWidgetAddress() {
        if (hasWidgetExtra) {
            selectAddressByName(widgetLocation);
        }
    }

    private void onNavigationClick(View v) {
        openNavigationMenu();
    }

    /**
     * Starts a location fix requested by the user. It sets locating so the result moves the pager
     * to page 1, and clears hasWidgetExtra so the widget's address does not override it. With GPS
     * off the GPS dialog shows; without permission the answer goes to onRequestPermissionsResult.
     */
    private void onLocationClick(View v) {
        this.hasWidgetExtra = false;
        this.locating = true;
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(this.getContext())) {
                if (isGpsEnabled()) {
                    showProgressDialog(getString(R.string.alert_detecting_data));
                    startLocationTracking();
                } else {
                    showGpsSettingsDialog();
                }
            } else {
                RuntimePermissions.requestLocationPermission(this.getContext());
            }
        } else {
            showNetworkSettingsDialog();
        }
    }

    /**
     * With a network, the gift shows a ready interstitial or starts loading one; without a network
     * it opens Wi-Fi settings.
     */
    private void onGiftClick(View v) {
        if (WeatherUtils.isNetworkAvailable(getContext())) {
            showInterstitialOrLoad();
        } else {
            openWifiSettingsIfDisconnected();
        }
    }

    /**
     * Toggles the lock screen. Turning it on needs the overlay permission; without it the
     * permission is requested and onActivityResult completes the change. Turning it off goes
     * through a confirm dialog. lockStateListener must already have been set through
     * setLockStateListener.
     */
    private void onLockClick(View v) {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        AppGlobals.lockScreenFlag = false;
        if (!lockScreenEnabled) {
            if (WeatherUtils.canDrawOverlays(this)) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockStateListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
                this.checkAutoStartManager();
            } else {
                WeatherUtils.requestOverlayPermission(this);
            }
        } else {
            showTurnOffLockDialog();
        }
    }

    public void updateDarkBackground() {
        // The dark overlay shows only when KEY_DARK_BACKGROUND_ENABLE is on, which is off by
        // default.
        if (!SharedPreference.getBoolean(this.getContext(), "KEY_DARK_BACKGROUND_ENABLE", false)) {
            ivDarkBackground.setVisibility(View.GONE);
        } else {
            ivDarkBackground.setVisibility(View.VISIBLE);
        }
    }

    public TextView getLockHomeText() {
        return this.lockHomeText;
    }

    /**
     * Binds clicks on two views to an empty method, so taps on them do nothing and are not passed
     * to views behind them.
     */
    @OnClick({2131296633, 2131296664})
    void fakeClick() {
    }

    @OnClick(R.id.iv_warning_auto_start_manager)
    void showDialogAutoStartManager() {
        AutoStartHelper.showAutoStartDialog(getContext(), this.autoStartDialogListener);
    }

    @Override
    public boolean onSupportNavigateUp() {
        handleBack();
        return super.onSupportNavigateUp();
    }

    /**
     * Turn off clears the preference, updates the icon and the listener, stops the service and
     * checks the auto-start warning again; Keep changes nothing.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockImage.setImageResource(R.drawable.ic_unlock_home);
                lockStateListener.onLockStateChanged(false, "LOCK_HOME");
                stopLockScreenService();
                MainActivity.this.checkAutoStartManager();
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void updateLockIcon() {
        lockScreenEnabled = PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
        if (lockScreenEnabled) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    public void setLocationClickable(boolean clickable) {
        locationLayout.setClickable(clickable);
        titleToolbarLayout.setClickable(clickable);
    }

    public void setNavigationIcon(Drawable icon) {
        toolbar.setNavigationIcon(icon);
    }

    /**
     * The title is also stored in currentTitle so it can be put back when a fragment is left.
     */
    public void setTitle(String title) {
        titleText.setText(title);
        startMarquee();
        currentTitle = title;
    }

    /**
     * Ellipsizes the title at once and switches it to a scrolling marquee 3000 ms later. A new
     * title cancels the pending switch and starts the wait again.
     */
    public void startMarquee() {
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setSingleLine(true);
        titleText.setFocusable(true);

        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(marqueeRunnable);
        handler.postDelayed(marqueeRunnable, 3000);
    }

    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            // A limit of -1 repeats the marquee without end.
            titleText.setMarqueeRepeatLimit(-1);
            titleText.setSingleLine(true);
            titleText.setFocusable(true);
        }
    };

    /**
     * Used when a full-screen fragment covers the home page. It sets that page's background and
     * hides the pager, the location button and the home options, which handleBack and
     * openNavigationMenu show again.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN) public void setHomeBackgroundRes(int resId) {
        homeImage.setBackgroundResource(resId);
        locationImage.setVisibility(View.GONE);
        viewPager.setVisibility(View.GONE);
        optionHomeLayout.setVisibility(View.GONE);
    }

    /**
     * Restores the home background. While searching it shows the search image. Otherwise the
     * static mode uses the stored resource, or bg1 when none is stored, and the live mode replays
     * the current clip with the stored color.
     */
    public void updateBackground(boolean searching) {
        if (!searching) {
            if (!WeatherUtils.isLiveBackgroundEnabled()) {
                if (this.backgroundColor != 0) {
                    this.homeImage.setBackgroundResource(this.backgroundColor);
                } else {
                    this.homeImage.setBackgroundResource(R.drawable.bg1);
                }
            } else {
                videoBackgroundPlayer.play(videoBackgroundRes);
                videoLayout.setBackgroundColor(backgroundColor);
                homeImage.setBackgroundColor(backgroundColor);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Applies the background for a weather key. In static mode it stores the drawable resource and
     * sets it as the image. In live mode an unknown key does nothing. A new key updates the color
     * and either hides the video for DEFAULT_BACKGROUND or switches to the new clip. The same key
     * again only reapplies the color and shows the playing video.
     */
    public void setBackgroundKey(String backgroundKey) {
        if (!WeatherUtils.isLiveBackgroundEnabled()) {
            this.backgroundColor = WeatherUtils.getBackgroundRes(backgroundKey);
            this.homeImage.setImageResource(this.backgroundColor);
            return;
        }
        LiveBackgroundRes res = WeatherUtils.getLiveBackground(backgroundKey, this);
        if (res != null) {
            if (!TextUtils.equals(currentBackgroundKey, backgroundKey)) {
                currentBackgroundKey = backgroundKey;
                if (TextUtils.equals(backgroundKey, "DEFAULT_BACKGROUND")) {
                    backgroundColor = res.getColorBackgroundRes();
                    homeImage.setBackgroundColor(backgroundColor);
                    videoLayout.setBackgroundColor(backgroundColor);
                    videoLayout.setVisibility(View.GONE);
                    return;
                }
                backgroundColor = res.getColorBackgroundRes();
                homeImage.setBackgroundColor(backgroundColor);
                videoLayout.setBackgroundColor(backgroundColor);
                videoLayout.setVisibility(View.VISIBLE);
                videoBackgroundRes = res.getVideoBackgroundRes();
                videoBackgroundPlayer.switchVideo(videoBackgroundRes);
            } else {
                videoLayout.setVisibility(View.VISIBLE);
                this.backgroundColor = res.getColorBackgroundRes();
                homeImage.setBackgroundColor(backgroundColor);
                videoLayout.setBackgroundColor(backgroundColor);
            }
        }
    }

    /**
     * Handles results by request code, and each block is checked on its own. Code 115 comes from
     * Wi-Fi settings, 110 from the locations screen, 116 from location settings, the overlay code
     * from the lock flow and 888 from the radar screen.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean currentLocationEnabled = PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (locationAlertDialog != null && locationAlertDialog.isShowing()) {
                    locationAlertDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContext()) && currentLocationEnabled && !isGpsEnabled() && firstSettingsPending) {
                    showGpsSettingsDialog();
                }
                // A current address that is missing or has no coordinates needs a fix: the IP
                // lookup when location services or permission are off, the location service
                // otherwise. With an address in place, the current page's weather is reloaded
                // instead.
                if ((currentAddress == null || currentAddress.getGeometry() == null) && currentLocationEnabled) {
                    if (!WeatherUtils.isLocationEnabled(getContext()) || !RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        requestLocationByIp(true);
                    } else {
                        startLocationTracking();
                    }
                } else if (pagerAdapter != null) {
                    pagerAdapter.loadWeather(viewPager.getCurrentItem());
                }
            } else {
                showNetworkSettingsDialog();
            }
        }
        if (resultCode == RESULT_OK && requestCode == 110) {
            // A changed list is reloaded and the pager rebuilt, and a returned name selects that
            // address.
            updateLocationButtons();
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressesAfterChange();
                setupViewPager();
                WeatherUtils.notifyAddressListChanged(getContext());
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String formatedAddress = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddressByName(formatedAddress);
            }
        }
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                startLocationTracking();
            } else {
                requestLocationByIp(true);
            }
        }
        // The overlay result decides whether the lock screen turns on; the icon is then matched to
        // the preference.
        if (requestCode == RuntimePermissions.REQUEST_OVERLAY_LOCK_SCREEN) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockStateListener.onLockStateChanged(false, "LOCK_HOME");
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockStateListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
                this.checkAutoStartManager();
            }
            updateLockIcon();
        }
        // The radar screen may return a changed list along with the name of the address to select.
        if (resultCode == RESULT_OK && requestCode == 888 && data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                reloadAddressesAfterChange();
                setupViewPager();
                WeatherUtils.notifyAddressListChanged(getContext());
            }
            selectAddressByName(data.getExtras().getString("ADDRESS_NAME"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refills addressList in place and starts the IP lookup when the first entry is a current
     * address still without coordinates. The location button then follows the current-location
     * preference.
     */
    private void reloadAddressesAfterChange() {
        addressList.clear();
        addressList.addAll(ApplicationModules.getAddressList(this.getContext()));
        ensureAdCard(addressList);
        if (!addressList.isEmpty() && addressList.get(0).isCurrentAddress && addressList.get(0).getGeometry() == null) {
            requestLocationByIp(true);
        }
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this.getContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when no dialog exists; the field is cleared so a later call does not dismiss
     * the same dialog again.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fills the pager from the list kept in Preference, or with only the ad card when none is
     * kept, after the IP lookup fails. Exceptions are swallowed.
     */
    private void loadFromPreference() {
        try {
            dismissProgressDialog();
            addressList.clear();
            if (Preference.getAddressList(this) != null) {
                addressList.addAll(Preference.getAddressList(this));
            }
            ensureAdCard(addressList);
            setupViewPager();
        } catch (Exception e) {

        }
    }

    /**
     * A failed network request marks the no-network state and closes the progress dialog.
     */
    @Override public void onErrorResponse(VolleyError volleyError) {
        super.onErrorResponse(volleyError);
        showNoNetwork();
        dismissProgressDialog();
    }

    /**
     * Only failures of the IP lookup on a live activity are handled. When the stored current
     * address has no coordinates, the pager is filled from Preference and the error message is
     * shown as a toast.
     */
    @Override public void onWeatherError(RequestType what, int errCode, String message) {
        super.onWeatherError(what, errCode, message);
        if (what.equals(RequestType.CURRENT_LOCATION_IP) && alive) {
            showNoNetwork();
            dismissProgressDialog();
            Address tempCurrentAddress = ((Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), getContext()));
            if (tempCurrentAddress == null || tempCurrentAddress.getGeometry() == null) {
                loadFromPreference();
                UtilsLib.showToast(this, message);
            }
        }
    }

    /**
     * Handles the IP lookup result, and a response without country_code counts as a network
     * failure. Otherwise the current address gets the city, the country and the returned
     * coordinates, and is stored under KEY_OBJECT_ADDRESS. The list and pager are then reloaded,
     * moving to page 1 when the button started the fix. Any exception closes the dialog and marks
     * no network.
     */
    @Override public void onWeatherResult(RequestType what, String response, String url) {
        super.onWeatherResult(what, response, url);
        try {
            if (what.equals(RequestType.CURRENT_LOCATION_IP) && alive && response.contains("country_code")) {
                locationImage.setVisibility(View.VISIBLE);
                LocationNetwork network = parseLocationNetwork(response);
                Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                if (currentAddress == null) {
                    currentAddress = new Address();
                    currentAddress.isCurrentAddress = true;
                }
                try {
                    // For example, city Paris and country France give "Paris,France".
                    currentAddress.setFormatted_address(network.getCity() + "," + network.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(network.getLatitude(), network.getLongitude())));
                    PreferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, this);
                } catch (Exception e) {
                    if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                        currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                    }
                }
                if (WeatherUtils.isOngoingNotificationEnabled(this) && ApplicationModules.getCurrentAddress(this) == null) {
                    NotificationHelper.updateNotification(this);
                }
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
                if (WeatherUtils.isOngoingNotificationEnabled(getContext()) && (!WeatherUtils.isEmpty(addressList) || addressList.get(0).isAdView())) {
                    Intent intent = new Intent();
                    OngoingNotificationService.start(getContext(), intent);
                }
                addressList.clear();
                addressList.addAll(ApplicationModules.getAddressList(getContext()));
                ensureAdCard(addressList);
                dismissProgressDialog();
                if (pagerAdapter == null) {
                    setupViewPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }
                if (viewPager != null && addressList.size() >= 2 && locating) {
                    locating = false;
                    viewPager.setCurrentItem(1);
                }
                if (viewPager.getCurrentItem() == 1)
                    pagerAdapter.loadWeather(1);
                if (hasWidgetExtra)
                    selectAddressByName(widgetLocation);
                if (network != null) FamousCityStore.saveCountry(this, network.getCountry());
            } else {
                showNoNetwork();
            }
        } catch (Exception e) {
            dismissProgressDialog();
            showNoNetwork();
        }
    }

    /**
     * Parses in two steps, text to JsonObject and then to LocationNetwork; malformed text gives
     * null instead of an exception.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            Gson gson = new Gson();
            return gson.fromJson(gson.fromJson(response, JsonObject.class), new TypeToken<LocationNetwork>() {}.getType());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces what the fragment container shows. With addToBackstack, a back press pops it and
     * handleBack restores the home page. Exceptions from the commit, such as one made after state
     * is saved, are swallowed.
     */
    public void showFragment(Fragment fragment, boolean addToBackstack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, fragment);
            if (addToBackstack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception e) {

        }
    }

    // Shows the open-app interstitial on the first and then every third return to the home screen
    private void showInterstitialAd() {
        if (AppConfig.adsEnabled) {
            // adShownCount counts every return: count 0 shows, 1 and 2 skip, 3 shows and 6 shows.
            // A return with no loaded ad still moves the count on.
            if ((adShownCount == 0 || adShownCount % 3 == 0) && interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
                interstitialShown = true;
            }
            adShownCount++;
        }
    }

    @Override
    public synchronized void onBackAction() {
        handleBack();
    }

    /**
     * Handles back in this order. It does nothing while the progress overlay shows. Otherwise it
     * pops a fragment and restores the home page, or closes an open drawer, or else exits. The
     * exit path skips the rate dialog after a network error or when it was not shown, then either
     * finishes at once when never-show-again is saved or goes through exitWithAd. When the rate
     * dialog does show, exitAppDelayed finishes once it is dismissed.
     */
    public void handleBack() {
        try {
            if (mProgressLoading == null || mProgressLoading.getVisibility() != View.VISIBLE) {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    try {
                        // The fragment fields are cleared so refreshFragments no longer touches
                        // popped fragments.
                        forecastFragment = null;
                        homeWeatherFragment = null;
                        alertsFragment = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    viewPager.setVisibility(View.VISIBLE);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                    WeatherUtils.setKeepScreenOn(this, false);
                    showInterstitialAd();
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    updateBackground(false);
                    setTitle(currentTitle);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButtons();
                    optionHomeLayout.setVisibility(View.VISIBLE);
                    // Passing false makes the location area and title clickable again.
                    setLocationAreaEnabled(false);
                } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else if (networkError || !RateManager.showRateDialog(this, 1, AppGlobals.rateDialogAd, getString(R.string.app_name))) {
                    if (getSharedPreferences("com.valmelin.weather.free.EXIT_APP_PREF", Context.MODE_PRIVATE).getBoolean("EXIT_APP_SEL", false)) {
                        finish();
                    } else {
                        exitWithAd();
                    }
                } else {
                    exitAppDelayed();
                }
                refreshFragments();
                return;
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void exitAppDelayed() {
        exitHandler.postDelayed(exitRunnable, 100);
    }

    // Polls until the rate dialog is dismissed, then finishes the activity
    private Runnable exitRunnable = new Runnable() {
        @Override public void run() {
            // The dismissed flag is reset so a later rate dialog starts from a clean state.
            if (RateManager.isDialogDismissed()) {
                RateManager.setDialogDismissed(false);
                exitHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                exitHandler = null;
                MainActivity.this.finish();
            } else {
                exitHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Enables the title again and shows the location button only while the current-location
     * preference is on.
     */
    private void updateLocationButtons() {
        titleToolbarLayout.setEnabled(true);
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the exit dialog with the exit banner and a never-show-again box. A failure is logged
     * and no dialog shows.
     */
    private void showExitDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.msg_exit_app);
            View view = getLayoutInflater().inflate(R.layout.dialog_exit_app, null);
            RelativeLayout adContainer = (RelativeLayout) view.findViewById(R.id.ll_ads_container_exit);
            AdsHelper.addAdView(adContainer, AppGlobals.exitBannerAdView);
            ((CheckBox) view.findViewById(R.id.cb_never_show_again)).setOnCheckedChangeListener(this::onNeverShowAgainChanged);
            builder.setView(view);
            builder.setPositiveButton(R.string.btn_yes, this::onExitConfirmed);
            builder.setNegativeButton(R.string.btn_no, MainActivity::onExitCancelled);
            exitDialog = builder.create();
            exitDialog.show();
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void onNeverShowAgainChanged(CompoundButton buttonView, boolean isChecked) {
        // Saved on every toggle; while it is true, handleBack finishes at once without an ad or a
        // dialog.
        SharedPreferences.Editor editor = getSharedPreferences("com.valmelin.weather.free.EXIT_APP_PREF", Context.MODE_PRIVATE).edit();
        editor.putBoolean("EXIT_APP_SEL", isChecked);
        editor.apply();
    }

    private void onExitConfirmed(DialogInterface dialog, int which) {
        exitDialog.dismiss();
        // Finishing waits 150 ms after the dismiss.
        finishActivityDelayed();
    }

    private static void onExitCancelled(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    public void showInterstitialOrLoad() {
        // An ad that is missing or not loaded starts a load, which reveals the gift icon once it
        // succeeds; a loaded ad shows at once.
        if (AppGlobals.giftInterstitialAd == null || !AppGlobals.giftInterstitialAd.isLoaded()) {
            loadInterstitialAd();
        } else {
            AppGlobals.giftInterstitialAd.show();
        }
    }

    private void finishActivityDelayed() {
        new Handler().postDelayed(this::finishActivity, 150L);
    }

    private void finishActivity() {
        finish();
    }

    /**
     * The menu button works as back while fragments are stacked. popBackStack runs asynchronously,
     * so the count read afterwards still includes the popped entry: with 2 entries one remains and
     * the back arrow stays, and with 1 the home page returns. With no fragments stacked it toggles
     * the drawer.
     */
    public void openNavigationMenu() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionHomeLayout.setVisibility(View.VISIBLE);
                if (!WeatherUtils.isLiveBackgroundEnabled()) {
                    homeImage.setBackgroundResource(this.backgroundColor);
                } else {
                    videoBackgroundPlayer.play(videoBackgroundRes);
                    homeImage.setBackgroundColor(backgroundColor);
                    videoLayout.setBackgroundColor(backgroundColor);
                }
                WeatherUtils.setKeepScreenOn(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    updateBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    updateLocationButtons();
                    setTitle(currentTitle);
                    setLocationAreaEnabled(false);
                    optionHomeLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
            } else {
                NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Item 0 opens the locations screen when there is a network, and item 1 jumps to page 1;
        // other items do nothing.
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(this)) {
                    Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    return;
                }
                showNetworkSettingsDialog();
                return;
            case 1:
                viewPager.setCurrentItem(1);
                return;
            default:
                return;
        }
    }

    /**
     * Opens the locations screen without checking the network, locking the drawer closed as the
     * title click does.
     */
    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Passing true makes the location area and title unclickable; passing false makes them
     * clickable again.
     */
    public void setLocationAreaEnabled(boolean enabled) {
        if (enabled) {
            locationLayout.setClickable(false);
            titleToolbarLayout.setClickable(false);
            return;
        }
        locationLayout.setClickable(true);
        titleToolbarLayout.setClickable(true);
    }

    // Moves the advertisement card to the end of the list, adding one when there is none
    private void ensureAdCard(ArrayList<Address> list) {
        // For example, [A, Ad, B] becomes [A, B, Ad] and [A] becomes [A, Ad]; only the first ad
        // card found is moved.
        try {
            if (list == null)
                list = new ArrayList<>();
            Address ad = null;
            for (int i = 0; i < list.size(); i++) {
                Address item = list.get(i);
                if (item.isAdView()) {
                    ad = item;
                    list.remove(i);
                    break;
                }
            }
            if (ad != null) {
                list.add(ad);
            } else {
                list.add(new Address(this.getString(R.string.txt_advertisement), true));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override public void onLockStateChanged(boolean isLock, String currentActivity) {
        if (isLock) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    @SuppressLint({"CheckResult"})
    public void loadFamousCities() {
        Observable.create((ObservableOnSubscribe<Boolean>) emitter -> saveFamousCities(emitter)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(MainActivity::acceptSaveResult, MainActivity::logError);
    }

    private void saveFamousCities(ObservableEmitter<Boolean> emitter) {
        try {
            List<FamousCity> famousList = ApplicationModules.getInstance().getFamousCities(this);
            // The asset is read only when no cities are stored yet.
            if (famousList == null || famousList.isEmpty())
                FamousCityStore.saveFamousCities(this, WeatherUtils.readAssetFile(this, "Famous_Cities"));
            emitter.onNext(true);
        } catch (Exception e) {
            e.printStackTrace();
            emitter.onError(e);
        }
        emitter.onComplete();
    }

    private static void acceptSaveResult(Boolean saved) {
    }

    private static void logError(Throwable throwable) {
        DebugLog.loge(throwable.getMessage());
    }

    /**
     * Marks the no-network state: it hides the drawer's rate layout and flags the adapter, and
     * networkError makes back press and the radar skip rating.
     */
    public void showNoNetwork() {
        networkError = true;
        if (drawerFragment != null) {
            drawerFragment.setRateLayoutHidden(true);
        }
        if (pagerAdapter != null) {
            pagerAdapter.setNetworkError(true);
        }
    }

    /**
     * Opens the radar for the current page's address under request code 888. The ad card is
     * swapped for the first address when one exists, and an address without coordinates is given
     * latitude and longitude 0. Without a network only a toast shows; with an empty list a
     * not-found toast shows; without an adapter nothing happens.
     */
    public void openRadar() {
        if (UtilsLib.isNetworkConnect(this)) {
            List<Address> addresses = ApplicationModules.getAddressList(this);
            if (WeatherUtils.isEmpty(addresses)) {
                UtilsLib.showToast(this, R.string.lbl_location_not_found);
                return;
            } else if (pagerAdapter != null) {
                try {
                    // The adapter maps the page number to a list index.
                    int index = pagerAdapter.getAddressIndex(viewPager.getCurrentItem());
                    Address address = addressList.get(index);
                    if (address.isAdView() && addressList.size() >= 2) {
                        address = addressList.get(0);
                    }
                    if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                        if (address == null) {
                            address = new Address();
                        }
                        Location location = new Location(0.0d, 0.0d);
                        address.setGeometry(new Geometry(location));
                    }
                    String addressId = ApplicationModules.getAddressId(address);
                    Intent intent = new Intent(getContext(), RadarActivity.class);
                    intent.putExtra("ADDRESS_ID", addressId);
                    intent.putExtra("HIDE_RATE", networkError);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivityForResult(intent, 888);
                    return;
                } catch (Exception e) {
                    DebugLog.loge(e);
                    return;
                }
            } else {
                return;
            }
        }
        UtilsLib.showToast(this, getString(R.string.network_not_found));
    }
}
