/*
 * Builds the navigation drawer, which has menu rows and toggles for the lock screen, daily and
 * ongoing notifications, daily weather news and dark background. Row clicks go through onClick,
 * which either reports a MenuHelper.MenuItem (or null) to the OnMenuSelectListener or runs the
 * action itself, such as sharing, unit settings or the language picker. Each toggle handler saves
 * its state to preferences and starts or stops the matching service, notification or dialog, and
 * the skipToggleEvent flag lets code flip the lock screen toggle without running that handler. The
 * language picker first finds a country from the SIM or network, then from an IP lookup, and after
 * a change it restarts MainActivity. onCreateView binds the views and registers the unlock
 * receiver, and onDestroy unregisters it and disposes the country lookup.
 */
package com.valmelin.weather.free.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.valmelin.weather.free.AppConfig;
import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.job.OngoingNotificationJob;
import com.valmelin.weather.free.models.Event;
import com.valmelin.weather.free.models.Settings;
import com.valmelin.weather.free.network.ApiUrls;
import com.valmelin.weather.free.network.CountryCodeFetcher;
import com.valmelin.weather.free.news.NewsPrefs;
import com.valmelin.weather.free.service.ServiceLockScreen;
import com.valmelin.weather.free.utils.AppActions;
import com.valmelin.weather.free.utils.AutoStartHelper;
import com.valmelin.weather.free.utils.LocaleContextHelper;
import com.valmelin.weather.free.utils.MenuHelper;
import com.valmelin.weather.free.utils.NotificationChecker;
import com.valmelin.weather.free.utils.NotificationHelper;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.widget_guide.AppWidgetsGuideActivity;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationMenuRadar extends BaseFragment implements View.OnClickListener {

    /**
     * Puts hideRate in the fragment arguments, where onCreate reads it back, so the rate row stays
     * hidden when the framework re-creates the fragment from those arguments.
     */
    public static NavigationMenuRadar newInstance(boolean hideRate) {
        Bundle args = new Bundle();
        args.putBoolean("hideRate", hideRate);
        NavigationMenuRadar fragment = new NavigationMenuRadar();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives selections from dispatchMenuSelection; it may stay null, and selections are then
     * dropped.
     */
    private NavigationMenuRadar.OnMenuSelectListener listener;

    public void setOnMenuSelectListener(NavigationMenuRadar.OnMenuSelectListener listener) {
        this.listener = listener;
    }

    private View rootView;
    private View fullVersionLayout;
    private ToggleButton toggleLockScreen, toggleDarkBackground, toggleDailyNotification,
            toggleOngoingNotification, toggleDailyWeatherNews;
    // Set before changing the lock screen toggle from code so its listener ignores that change once
    private boolean skipToggleEvent = false;
    /** The country lookup behind the languages dialog, disposed with the fragment. */
    private Disposable countryDetection;
    /**
     * Kept so showOverlayPermissionDialog can see whether its dialog is already on screen and not
     * open a second one.
     */
    private MaterialDialog permissionDialog;
    /**
     * Created in onCreate, before onCreateView runs, because initViews and the notification toggle
     * handlers both query it.
     */
    private NotificationChecker notificationChecker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built without newInstance; hideRate then keeps
        // its default of false.
        if (getArguments() != null) {
            hideRate = getArguments().getBoolean("hideRate");
        }
        notificationChecker = new NotificationChecker(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // Binding has to happen before initViews, which uses the bound rlAutoStartManager.
        unbinder = ButterKnife.bind(this, rootView);
        initViews();
        try {
            // Paired with the unregister in onDestroy; a failed registration is swallowed here,
            // just as a failed unregister is swallowed there.
            getActivity().registerReceiver(unlockReceiver, new IntentFilter("com.valmelin.weather.free.weather.unlock"));
        } catch (Exception e) {
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the stored states on every resume, so preference changes made while the drawer
        // was away show up again.
        toggleDailyNotification.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        toggleOngoingNotification.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        toggleLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        toggleDailyWeatherNews.setChecked(NewsPrefs.isWeatherNewsEnabled(getActivity()));
        toggleDarkBackground.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));

    }

    /**
     * Set from the arguments in onCreate and read only in initViews, to hide the rate row.
     */
    private boolean hideRate = false;

    public void initViews() {
        TextView txtAppVersion = (TextView) rootView.findViewById(R.id.tv_version);
        try {
            // If the package lookup fails, the exception is swallowed and the version label keeps
            // its layout text.
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            txtAppVersion.setText(getResources().getString(R.string.app_version) + " " + info.versionName);
        } catch (Exception e) {
        }

        LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
        LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
        LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
        LinearLayout llRate = (LinearLayout) rootView.findViewById(R.id.llRate);
        LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
        LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
        LinearLayout llGetFullVersion = (LinearLayout) rootView.findViewById(R.id.ll_get_full_version);
        LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout llUnitSettings = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);
        LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
        LinearLayout llWeatherWidgets = (LinearLayout) rootView.findViewById(R.id.ll_weather_widgets);
        LinearLayout llLanguagesSettings = (LinearLayout) rootView.findViewById(R.id.ll_languages_settings);
        View ivAutoStartDescription = rootView.findViewById(R.id.iv_auto_start_description);


        // rlAutoStartManager is a ButterKnife field, so this relies on the bind in onCreateView
        // having already run.
        rlAutoStartManager.setVisibility(View.GONE);
        if (hideRate) {
            llRate.setVisibility(View.GONE);
        }
        fullVersionLayout = rootView.findViewById(R.id.rl_get_full_version);
        toggleLockScreen = (ToggleButton) rootView.findViewById(R.id.tg_lock_screen);
        toggleDailyNotification = (ToggleButton) rootView.findViewById(R.id.tg_alarm);
        toggleOngoingNotification = (ToggleButton) rootView.findViewById(R.id.tg_notifi_ongoing);
        toggleDailyWeatherNews = (ToggleButton) rootView.findViewById(R.id.tg_daily_weather_news);
        toggleDarkBackground = (ToggleButton) rootView.findViewById(R.id.tg_dark_background);


        llLocation.setOnClickListener(this);
        llNavigation.setOnClickListener(this);
        llHome.setOnClickListener(this);
        llShare.setOnClickListener(this);
        llRate.setOnClickListener(this);
        llMoreApp.setOnClickListener(this);
        llGetFullVersion.setOnClickListener(this);
        llWeatherRadar.setOnClickListener(this);
        llUnitSettings.setOnClickListener(this);
        llReportProblem.setOnClickListener(this);
        llWeatherWidgets.setOnClickListener(this);
        llLanguagesSettings.setOnClickListener(this);
        ivAutoStartDescription.setOnClickListener(this);

        // The radar row still gets a click listener above, but hiding it here, along with the dark
        // background row, means neither can be tapped.
        llWeatherRadar.setVisibility(View.GONE);
        rootView.findViewById(R.id.rl_dark_background).setVisibility(View.GONE);

        // Falls back to a default Settings object when none is stored, so the else branch below
        // always has values to read.
        Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS",
                new TypeToken<Settings>() {
                }.getType(), getActivity());
        if (settings == null) {
            settings = new Settings();
        }
        // KEY_REMEMBER chooses where the first toggle states come from: the separately saved keys
        // when true, otherwise the stored Settings object.
        boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));
        // With notifications turned off, the daily toggle cannot be clicked; the ongoing state set
        // here is replaced by whichever branch below runs.
        if (notificationChecker.areNotificationsEnabled()) {
            toggleDailyNotification.setClickable(true);
            toggleOngoingNotification.setChecked(true);
        } else {
            toggleDailyNotification.setClickable(false);
            toggleOngoingNotification.setChecked(false);
        }
        if (remember) {
            toggleDailyNotification.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            toggleOngoingNotification.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            toggleLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        } else {
            toggleDailyNotification.setChecked(settings.isDailyNotification);
            toggleOngoingNotification.setChecked(settings.isOngoingNotification);
            toggleLockScreen.setChecked(settings.isLockScreen);
        }
        // The listeners are attached only after the initial states are set, so the setChecked
        // calls above run no handlers.
        toggleLockScreen.setOnCheckedChangeListener((view, b) -> onLockScreenToggled(view, b));
        toggleDailyNotification.setOnCheckedChangeListener((view, b) -> onDailyNotificationToggled(view, b));
        toggleOngoingNotification.setOnCheckedChangeListener((view, b) -> onOngoingNotificationToggled(view, b));
        toggleDailyWeatherNews.setOnCheckedChangeListener((view, b) -> onDailyWeatherNewsToggled(view, b));
        toggleDarkBackground.setOnCheckedChangeListener((view, b) -> onDarkBackgroundToggled(view, b));


        // Needs fullVersionLayout, which was looked up earlier in this method.
        hideFullVersionIfPaid();
    }

    /**
     * A null item is still forwarded, so the listener hears about every row except the navigation
     * header and the auto-start info icon.
     */
    private void dispatchMenuSelection(MenuHelper.MenuItem item) {
        if (listener != null) {
            listener.onItemSelected(item);
        }
    }

    /**
     * Removes any fragment already tagged "dialog" and adds a back-stack entry in one transaction,
     * then hands that uncommitted transaction to showUnitDialog 500 ms later, so the removal and
     * the new dialog are applied together.
     */
    private void showUnitSettingsDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        android.support.v4.app.Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("dialog");
        new Handler().postDelayed(() -> showUnitDialog(ft), 500);
    }

    /**
     * Static, so the delayed Runnable holds the transaction but not the fragment.
     */
    private static void showUnitDialog(FragmentTransaction ft) {
        final UnitSettingsDialog newFragment = UnitSettingsDialog.newInstance();
        newFragment.show(ft, "dialog");
    }

    /**
     * Builds the list as Auto, English, the detected country's language if supported, then all
     * other languages sorted by native name. For example, if the country maps to "fr" and "fr" is
     * in the array, the list starts Auto, English, Français, and Français appears again in the
     * sorted part.
     */
    private void showLanguageDialog(String country) {
        String[] langs = getContext().getResources().getStringArray(R.array.key_language_support);
        List<String> listLang = new ArrayList<>();
        String currentLang = getContext().getString(R.string.lbl_auto);
        String lang = WeatherUtils.getLanguageForCountry(getContext(), country);
        boolean countryFound = false;
        for (String l : langs) {
            Locale locale;
            // A code such as "pt-BR" becomes Locale("pt", "BR"), and a plain code becomes a
            // language-only locale.
            if (l.split("-").length > 1) {
                locale = new Locale(l.split("-")[0], l.split("-")[1]);
            } else {
                locale = new Locale(l);
            }
            // currentLang becomes the active language's name written in that language; when
            // nothing matches it stays as the Auto label.
            if (l.equalsIgnoreCase(LocaleContextHelper.getLanguage(getContext()))) {
                currentLang = locale.getDisplayName(locale);
            }
            // English is left out here because it is inserted later at a fixed position.
            if (!l.equalsIgnoreCase("en")) {
                if (l.equalsIgnoreCase(lang)) {
                    countryFound = true;
                }
                listLang.add(WeatherUtils.capitalize(locale.getDisplayName(locale)));
            }
        }
        Collections.sort(listLang);
        int select = 0;
        // Inserted after sorting, so the country's language sits above the sorted block rather
        // than among it.
        if (!lang.equalsIgnoreCase("en") && countryFound) {
            Locale countryLocale = new Locale(lang);
            listLang.add(0, WeatherUtils.capitalize(countryLocale.getDisplayName(countryLocale)));
        }

        Locale locale = new Locale("en");
        listLang.add(0, WeatherUtils.capitalize(locale.getDisplayName(locale)));
        // Auto goes in last at index 0, ahead of English, which matches the positive callback
        // treating index 0 as auto.
        listLang.add(0, WeatherUtils.capitalize(getContext().getString(R.string.lbl_auto)));

        // The compare ignores case because the list labels were capitalized but currentLang was
        // not. The first match wins, so when the country language is also current, the copy near
        // the top is preselected; when nothing matches, select stays 0 (Auto).
        for (int i = 0; i < listLang.size(); i++) {
            if (listLang.get(i).equalsIgnoreCase(currentLang)) {
                select = i;
                break;
            }
        }

        LocaleContextHelper.getLanguage(getContext());
        int finalSelect = select;
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_select_language)
                .items(listLang)
                .itemsCallbackSingleChoice(select, (materialDialog, view, i, charSequence) -> isLanguageItemSelectable(materialDialog, view, i, charSequence))
                .positiveText(R.string.Done)
                .onPositive((dialog, action) -> {
                    if (dialog.getSelectedIndex() != finalSelect) {
                        // getSelectedIndex() indexes listLang, so 0 is the Auto entry. Choosing the already
                        // selected index changes nothing.
                        if (dialog.getSelectedIndex() == 0) {
                            LocaleContextHelper.setLanguage(getContext(), "auto");
                            showRestartDialog();
                        } else {
                            // The label is mapped back to a code by comparing it, ignoring case,
                            // with each locale's own display name. If no entry in langs matches,
                            // no language is saved and no restart dialog appears.
                            String language = listLang.get(dialog.getSelectedIndex());
                            for (String l : langs) {
                                Locale locale2;
                                if (l.split("-").length > 1) {
                                    locale2 = new Locale(l.split("-")[0], l.split("-")[1]);
                                } else {
                                    locale2 = new Locale(l);
                                }
                                if (language.equalsIgnoreCase(locale2.getDisplayName(locale2))) {
                                    LocaleContextHelper.setLanguage(getContext(), l);
                                    showRestartDialog();
                                    break;
                                }
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * The dialog cannot be dismissed by the user; restartApp closes it after 3000 ms.
     */
    private void showRestartDialog() {
        MaterialDialog dialogRestart = new MaterialDialog.Builder(getContext())
                .content(R.string.msg_restart_to_change_config)
                .cancelable(false)
                .canceledOnTouchOutside(false)
                .show();
        new Handler().postDelayed(() -> restartApp(dialogRestart), 3000);
    }

    /**
     * The ongoing notification and widgets are redrawn before the restart, so they show the new
     * language. CLEAR_TASK with NEW_TASK drops the current task and starts MainActivity fresh.
     */
    private void restartApp(MaterialDialog dialogRestart) {
        dialogRestart.dismiss();
        if (toggleOngoingNotification.isChecked()) {
            NotificationHelper.showOngoingNotification(getContext());
        }
        WeatherUtils.updateAllWidgets(getContext());
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }

    @SuppressLint("CheckResult")
    void detectCountry() {
        countryDetection = Observable.concat(createSimCountryObservable(), createIpCountryObservable())
                .filter(NavigationMenuRadar::isNotEmpty)
                .first("US")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onCountryDetected, this::onCountryDetectionError);
    }

    /**
     * Drops the empty strings that both sources emit after an exception.
     */
    private static boolean isNotEmpty(String v) {
        return !TextUtils.isEmpty(v);
    }

    private void onCountryDetected(String country) {
        showLanguageDialog(country);
    }

    /**
     * Any error in the chain still opens the dialog, using the same "US" default as first.
     */
    private void onCountryDetectionError(Throwable e) {
        showLanguageDialog("US");
    }

    /**
     * Subscribed on the io thread through detectCountry, so the blocking network call never runs
     * on the main thread.
     */
    public Observable<String> createIpCountryObservable() {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> fetchCountryByIp(emitter));
    }

    // Emits the cached country code, otherwise looks it up by IP and caches a non-empty result
    private void fetchCountryByIp(ObservableEmitter<String> emitter) {
        // Tracks whether a value was already emitted, so the network is used only when the cache
        // produced nothing.
        boolean emitted = false;
        try {
            String cachedCountry = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
            if (!cachedCountry.isEmpty()) {
                emitter.onNext(cachedCountry);
                emitted = true;
            }
        } catch (Exception ignored) {
            // A failure while reading the cache emits an empty string, which the filter drops;
            // because emitted is then true, the network lookup is also skipped and the chain ends
            // with "US".
            emitter.onNext("");
            emitted = true;
        }
        if (!emitted) {
            try {
                // Only a non-empty result is cached, so an empty answer leads to a fresh lookup
                // next time. Exceptions from the fetch are swallowed, and the observable then only
                // completes.
                String country = new CountryCodeFetcher().fetch(ApiUrls.getCountryCodeUrl());
                if (country != null && !country.isEmpty()) {
                    SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", country);
                }
                emitter.onNext(country.toLowerCase());
            } catch (Exception ignored) {
            }
        }
        // Completing even when nothing was emitted lets first fall back to its default.
        emitter.onComplete();
    }


    private Observable<String> createSimCountryObservable() {
        return Observable.create((ObservableOnSubscribe<String>) emitter -> emitSimCountry(emitter));
    }

    /**
     * Uses the SIM country first. Only a two-letter code is accepted, and it is lowercased with
     * Locale.US so the result does not depend on the device locale.
     */
    private void emitSimCountry(ObservableEmitter<String> emitter) {
        try {
            TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String networkCountryIso = manager.getSimCountryIso();
            if (networkCountryIso != null && networkCountryIso.length() == 2)
                emitter.onNext(networkCountryIso.toLowerCase(Locale.US));
            else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
                networkCountryIso = manager.getNetworkCountryIso();
                if (networkCountryIso != null && networkCountryIso.length() == 2)
                    emitter.onNext(networkCountryIso.toLowerCase(Locale.US));
            }
        } catch (Exception e) {
            // An empty string stands for failure here; the filter removes it and concat moves on
            // to the IP source.
            emitter.onNext("");
        }
        // Completion without a value is what makes concat subscribe to the IP observable.
        emitter.onComplete();
    }


    // Refreshes the lock screen and daily notification toggles from the stored preferences
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The flag stops onLockScreenToggled from starting the service or showing the turn-off
            // dialog for a change that only mirrors the stored value.
            skipToggleEvent = true;
            toggleLockScreen.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", context));
            // Cleared here too, since setChecked fires nothing when the toggle already shows the value.
            skipToggleEvent = false;
            // No flag guards this toggle, so when the value changes, onDailyNotificationToggled
            // runs and schedules or cancels the notification to match.
            toggleDailyNotification.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the overlay permission request made from onLockScreenToggled. Denial unchecks
        // the toggle through the skip flag, so the turn-off dialog does not appear; a grant saves
        // the setting and starts the service.
        if (requestCode == RuntimePermissions.REQUEST_OVERLAY_LOCK_SCREEN) {
            if (!WeatherUtils.canDrawOverlays(getActivity())) {
                UtilsLib.showToast(getActivity(), getActivity().getString(R.string.lbl_alert_overlay_permission_denied));
                skipToggleEvent = true;
                toggleLockScreen.setChecked(false);
            } else {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreenService();
            }
        }
    }

    @Override
    public void onDestroy() {
        try {
            // Pairs with the registration in onCreateView; exceptions, such as the receiver not
            // being registered, are ignored.
            getActivity().unregisterReceiver(unlockReceiver);
        } catch (Exception e) {
        }
        // Disposing stops a country lookup that is still running, so its callbacks cannot open a
        // dialog after the fragment is gone.
        if (countryDetection != null) countryDetection.dispose();
        super.onDestroy();
    }

    /**
     * A skipped event clears the flag, so only one change is ignored. When turned on without
     * overlay permission, nothing is saved until onActivityResult confirms the grant. Turning it
     * off only opens a dialog, and the preference changes only if the user confirms there.
     */
    private void onLockScreenToggled(CompoundButton view, boolean b) {
        if (skipToggleEvent) {
            skipToggleEvent = false;
            return;
        }
        if (b) {
            if (WeatherUtils.canDrawOverlays(getActivity())) {
                PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                startLockScreenService();
            } else {
                WeatherUtils.requestOverlayPermission(getActivity());
            }
        } else {
            showLockScreenOffDialog();
        }
    }

    /**
     * When system notifications are off, only the toast is shown: nothing is scheduled or saved,
     * although the toggle keeps its new position.
     */
    private void onDailyNotificationToggled(CompoundButton view, boolean b) {
        if (notificationChecker.areNotificationsEnabled()) {
            if (b) {
                NotificationHelper.scheduleDailyNotification(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
            } else {
                NotificationHelper.cancelDailyNotification(getActivity());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    private void onOngoingNotificationToggled(CompoundButton view, boolean b) {
        if (notificationChecker.areNotificationsEnabled()) {
            if (b) {
                // The job is scheduled only when it is not already scheduled, so repeated toggling
                // does not add more jobs.
                if (!WeatherUtils.isOngoingJobScheduled(getContext())) {
                    OngoingNotificationJob.scheduleJob();
                }
                NotificationHelper.showOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
            } else {
                NotificationHelper.cancelOngoingNotification(getActivity());
                PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
            }
        } else {
            Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turning on saves the preference right away and asks for overlay permission only when it is
     * missing. Turning off does not save here; it opens a confirmation dialog, and only that
     * dialog clears the preference.
     */
    private void onDailyWeatherNewsToggled(CompoundButton view, boolean b) {
        if (b) {
            boolean enabled = NewsPrefs.isWeatherNewsEnabled(getActivity());
            if (!enabled) {
                NewsPrefs.setWeatherNewsEnabled(getActivity(), true);
                if (!RuntimePermissions.checkOverlayPermission(getActivity()))
                    showOverlayPermissionDialog();
            }
        } else {
            if (NewsPrefs.isWeatherNewsEnabled(getActivity())) {
                showDisableWeatherNewsDialog();
            }
        }
    }

    /**
     * Both branches save the new value and then post DARK_BACKGROUND_ENABLE, after which every
     * widget is redrawn.
     */
    private void onDarkBackgroundToggled(CompoundButton view, boolean b) {
        if (b) {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        } else {
            SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
            EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
        }
        WeatherUtils.updateAllWidgets(getContext());
    }


    /**
     * Returns early when news is disabled, overlay drawing is already allowed, or this dialog is
     * already showing, so at most one such dialog is open.
     */
    public void showOverlayPermissionDialog() {
        boolean enabled = NewsPrefs.isWeatherNewsEnabled(getActivity());
        if (!enabled) return;
        if (WeatherUtils.canDrawOverlays(getActivity())) {
            return;
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            return;
        }
        permissionDialog = new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_today_weather_news)
                .content(R.string.lbl_description_today_weather_news_permission)
                .negativeText(R.string.button_cancel)
                .positiveText(R.string.lbl_grant)
                .onPositive((dialog, action) -> onOverlayPermissionConfirmed(dialog, action))
                .build();
        permissionDialog.show();
    }

    private void onOverlayPermissionConfirmed(MaterialDialog dialog, DialogAction action) {
        RuntimePermissions.requestOverlayPermission(getActivity());
    }


    /**
     * Putting the toggle back on re-runs onDailyWeatherNewsToggled with true; since news is still
     * enabled at that point, that call does nothing.
     */
    public void showDisableWeatherNewsDialog() {
        toggleDailyWeatherNews.setChecked(true);
        new MaterialDialog.Builder(getActivity())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .negativeText(R.string.txt_turn_off)
                .onNegative((dialog, action) -> onDisableWeatherNewsConfirmed(dialog, action))
                .positiveText(R.string.txt_keep)
                .build()
                .show();
    }

    /**
     * The preference is cleared before the toggle is unchecked, so the handler that runs sees news
     * already disabled and does not open this dialog again.
     */
    private void onDisableWeatherNewsConfirmed(MaterialDialog dialog, DialogAction action) {
        NewsPrefs.setWeatherNewsEnabled(getActivity(), false);
        toggleDailyWeatherNews.setChecked(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the ButterKnife bindings made in onCreateView.
        unbinder.unbind();
    }

    /**
     * Only hides the row; with AppConfig.isProVersion false, the layout keeps its visibility.
     */
    public void hideFullVersionIfPaid() {
        if (AppConfig.isProVersion) {
            fullVersionLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called only once KEY_LOCK_SCREEN has been saved as true, from either the toggle handler or
     * onActivityResult.
     */
    private void startLockScreenService() {
        Toast.makeText(getActivity(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(intent);
    }

    /**
     * Not cancelable, so the user must choose. Turn-off stops the service and saves false; keep
     * puts the toggle back on through the skip flag, and the preference stays true.
     */
    private void showLockScreenOffDialog() {
        new MaterialDialog.Builder(getActivity())
                .cancelable(false)
                .content(R.string.txt_off_lock_screen)
                .positiveText(R.string.txt_turn_off)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        Intent intent = new Intent(getActivity(), ServiceLockScreen.class);
                        getActivity().stopService(intent);
                        PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                    }
                })
                .negativeText(R.string.txt_keep)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Without the flag, re-checking would run onLockScreenToggled with true
                        // and start the service again.
                        skipToggleEvent = true;
                        toggleLockScreen.setChecked(true);
                    }
                })
                .build().show();
    }

    /**
     * Accepts every tap, so any row can be selected before Done is pressed.
     */
    private static boolean isLanguageItemSelectable(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The header row is clickable but does nothing.
            case R.id.llNavigation:
                break;
            case R.id.llHome:
                dispatchMenuSelection(MenuHelper.MenuItem.HOME);
                break;
            case R.id.llShare:
                // The listener is told with null before the action is run here.
                dispatchMenuSelection(null);
                AppActions.shareApp(getActivity());
                break;
            case R.id.llRate:
                dispatchMenuSelection(null);
                AppActions.rateApp(getActivity());
                break;
            case R.id.llMoreApp:
                dispatchMenuSelection(null);
                AppActions.openMoreApps(getActivity());
                break;
            case R.id.llLocation:
                dispatchMenuSelection(MenuHelper.MenuItem.MANAGER_LOCATION);
                break;
            case R.id.ll_get_full_version:
                dispatchMenuSelection(null);
                AppActions.openFullVersion(getActivity());
                break;
            case R.id.ll_weather_widgets:
                dispatchMenuSelection(null);
                startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
                break;
            case R.id.ll_unit_settings:
                dispatchMenuSelection(null);
                showUnitSettingsDialog();
                break;
            case R.id.ll_languages_settings:
                dispatchMenuSelection(null);
                detectCountry();
                break;
            case R.id.ll_report_problem:
                dispatchMenuSelection(null);
                AppActions.reportProblem(getContext());
                break;
            case R.id.llWeatherRadar:
                dispatchMenuSelection(MenuHelper.MenuItem.WEATHER_FORECAST);
                break;
            // The info icon opens the explanation dialog without notifying the listener.
            case R.id.iv_auto_start_description:
                showAutoStartDialog();
                break;
        }
    }

    /**
     * Holds the ButterKnife binding from onCreateView until onDestroyView releases it.
     */
    Unbinder unbinder;
    @BindView(R.id.ll_auto_start_manager)
    LinearLayout llAutoStartManager;
    @BindView(R.id.rl_auto_start_manager)
    RelativeLayout rlAutoStartManager;

    /**
     * Bound by ButterKnife to the auto-start row, which initViews hides, so this runs only if that
     * row is shown again.
     */
    @OnClick(R.id.ll_auto_start_manager)
    public void onViewClicked() {
        AutoStartHelper.openAutoStartSettings(getContext(), null);
    }

    /**
     * Info-only dialog with a single acknowledge button.
     */
    private void showAutoStartDialog() {
        new MaterialDialog.Builder(getContext())
                .content(R.string.lbl_enable_auto_start_content)
                .positiveText(R.string.lbl_ok_got_it)
                .build()
                .show();
    }

    /**
     * Implemented by the host to react to drawer selections; menuItem is null for rows that act on
     * their own.
     */
    public interface OnMenuSelectListener {
        void onItemSelected(MenuHelper.MenuItem menuItem);
    }

}
