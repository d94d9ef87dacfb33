package com.valmelin.weather.free.fragments;

import a.a.g_2;
import a.a.h_2;
import a.a.i_2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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

import com.afollestad.materialdialogs.MaterialDialog;
import com.valmelin.weather.free.AppConfig;
import com.valmelin.weather.free.MainActivity;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.network.CountryCodeFetcher;
import com.valmelin.weather.free.news.NewsPrefs;
import com.valmelin.weather.free.utils.AppActions;
import com.valmelin.weather.free.utils.AutoStartHelper;
import com.valmelin.weather.free.utils.LocaleContextHelper;
import com.valmelin.weather.free.utils.NotificationHelper;
import com.valmelin.weather.free.utils.NotificationChecker;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.models.Event;
import com.valmelin.weather.free.service.ServiceLockScreen;
import com.valmelin.weather.free.weather.listeners.LockStateListener;
import com.valmelin.weather.free.widget_guide.AppWidgetsGuideActivity;
import com.utility.DebugLog;
import com.utility.SharedPreference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Navigation drawer menu. It holds the settings toggles and the links to other screens, and it
 * shares the drawer with other classes through static fields.
 */
public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, LockStateListener {
   public static DrawerLayout drawerLayout;
   public static View drawerView;
   private NavigationDrawerCallbacks callbacks;

   private View rootView;
   private boolean navLearned;
   private LockStateListener settingsListener;
   private static ActionBarDrawerToggle drawerToggle;

   private int selectedPosition = 1;
   private View fullVersionView;
   private MainActivity mainActivity;

   private ToggleButton lockScreenToggle;
   private ToggleButton dailyAlarmToggle;
   private ToggleButton ongoingToggle;
   private ToggleButton darkToggle;
   private ToggleButton newsToggle;

   private LinearLayout rateLayout;
   private String lastSettingSource;

   private NotificationChecker notificationChecker;
   // while true, ongoing toggle changes are ignored; cleared 1s after the views are set up
   private boolean listenersEnabled = true;
   /**
    * One-shot guard for the lock screen toggle. onLockScreenToggled swallows the next change and
    * clears the flag, so programmatic setChecked calls set it first.
    */
   private boolean suppressListeners = false;

   @BindView(R.id.rl_auto_start_manager)
   RelativeLayout rlAutoStartManager;

   @BindView(R.id.ll_auto_start_manager)
   LinearLayout llAutoStartManager;

   Unbinder unbinder;

   @Override
   public void w() {
      super.w();
      // Keeps the lock screen handler from reacting while the toggles are refreshed from stored
      // preferences.
      suppressListeners = true;

      // check all settings
      dailyAlarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", m())));
      ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", m()));
      lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", m()));
      newsToggle.setChecked(NewsPrefs.isEnabled(k()));
      darkToggle.setChecked(SharedPreference.getBoolean(k(), "KEY_DARK_BACKGROUND_ENABLE", false));

      // The flag is reset here too, because setChecked with an unchanged value fires no change and
      // would otherwise leave it set.
      suppressListeners = false;
   }

   @Override
   public void a(Bundle savedInstanceState) {
      super.a(savedInstanceState);
      notificationChecker = new NotificationChecker(k());
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(m());
      // Same key that setupDrawer writes once the drawer has been opened.
      navLearned = sp.getBoolean("navigation_drawer_learned", false);

      if (savedInstanceState != null) {
         // The key must match the one written in e(Bundle). Without saved state the position stays
         // at 1, the home entry.
         selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
      }

      mainActivity = (MainActivity) m();
      // Registered here and unregistered in y(). The two must stay paired or the receiver leaks.
      mainActivity.registerReceiver(settingsReceiver, new IntentFilter("com.valmelin.weather.free.weather.unlock"));
      d(true);
      // Paired with the unregister in y(). Events arrive on the main thread only between these two
      // calls.
      EventBus.a().a(this);
   }

   @Override
   public void y() {
      mainActivity.unregisterReceiver(settingsReceiver);
      EventBus.a().b(this);
      super.y();
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onMessageEvent(Event event) {
      if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
         // The event can arrive before onCreateView has created the toggles.
         if (newsToggle != null) {
            newsToggle.setChecked(NewsPrefs.isEnabled(k()));
         }
      }
   }

   @Override
   public void e(Bundle savedInstanceState) {
      super.e(savedInstanceState);
      savedInstanceState.putInt("selected_navigation_drawer_position", selectedPosition);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
      unbinder = ButterKnife.bind(this, rootView);
      d(true);
      setupViews();
      // mainActivity is assigned in a(Bundle), which therefore has to run before this.
      mainActivity.setLockStateListener(this);
      return rootView;
   }

   @SuppressLint("ObsoleteSdkInt")
   public void setupViews() {
      TextView tvVersion = rootView.findViewById(R.id.tv_version);
      try {
         PackageInfo pInfo = k().getPackageManager().getPackageInfo(k().getPackageName(), 0);
         String version = pInfo.versionName;
         // If the package lookup fails, the label keeps its layout text.
         tvVersion.setText(n().getString(R.string.app_version) + " " + version);
      } catch (Exception e) {

      }

      LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
      LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
      LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
      LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
      LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
      LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
      LinearLayout ll_get_full_version = (LinearLayout) rootView.findViewById(R.id.ll_get_full_version);
      LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
      LinearLayout llWeatherWidgets = (LinearLayout) rootView.findViewById(R.id.ll_weather_widgets);
      LinearLayout llUnitSettings = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);
      LinearLayout llLanguagesSettings = (LinearLayout) rootView.findViewById(R.id.ll_languages_settings);

      rateLayout = (LinearLayout) rootView.findViewById(R.id.llRate);

      // hide dark mode toggle
      View rlDarkBackground = rootView.findViewById(R.id.rl_dark_background);
      rlDarkBackground.setVisibility(View.GONE);

      // hide auto start manager toggle
      rlAutoStartManager.setVisibility(View.GONE);

      fullVersionView = rootView.findViewById(R.id.rl_get_full_version);
      lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
      dailyAlarmToggle = rootView.findViewById(R.id.tg_alarm);
      ongoingToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
      newsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
      darkToggle = rootView.findViewById(R.id.tg_dark_background);

      // Radar is hidden below API 21 (Lollipop).
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
         llWeatherRadar.setVisibility(View.GONE);
      }

      llLocation.setOnClickListener(this);
      llNavigation.setOnClickListener(this);
      llHome.setOnClickListener(this);
      llShare.setOnClickListener(this);
      llReportProblem.setOnClickListener(this);
      rateLayout.setOnClickListener(this);
      llMoreApp.setOnClickListener(this);
      ll_get_full_version.setOnClickListener(this);
      llWeatherRadar.setOnClickListener(this);
      llWeatherWidgets.setOnClickListener(this);
      llUnitSettings.setOnClickListener(this);
      llLanguagesSettings.setOnClickListener(this);

      // Clickability of the daily toggle follows the system notification setting. The checked
      // states set here are overwritten just below by the stored preferences.
      if (notificationChecker.isNotificationEnabled()) {
         dailyAlarmToggle.setClickable(true);
         ongoingToggle.setChecked(true);
      } else {
         dailyAlarmToggle.setClickable(false);
         ongoingToggle.setChecked(false);
      }
      // Values are set before the listeners are attached, so this initial sync triggers none of
      // the handlers.
      dailyAlarmToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", m()));
      ongoingToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", m())));
      lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", m()));

      lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onLockScreenToggled(buttonView, isChecked));
      dailyAlarmToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDailyAlarmToggled(buttonView, isChecked));
      ongoingToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onOngoingToggled(buttonView, isChecked));
      newsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onNewsToggled(buttonView, isChecked));
      darkToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDarkToggled(buttonView, isChecked));
      hideFullVersionButton();

      // start reacting to ongoing toggle changes after 1s
      new Handler().postDelayed(() -> enableListeners(), 1000);
   }

   private void onLockScreenToggled(CompoundButton buttonView, boolean isChecked) {
      // Consumes the one-shot guard, so exactly one change is ignored.
      if (suppressListeners) {
         suppressListeners = false;
         return;
      }
      if (!isChecked) {
         // Turning off only takes effect once the dialog is confirmed. The toggle already shows
         // off until then.
         confirmLockScreenOff();
      } else {
         if (WeatherUtils.hasLockScreenPermission(m())) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, m());
            settingsListener.onSettingChanged(true, "LOCK_SETTINGS");
            startLockScreenService();
         } else {
            // After the permission request the next change of this toggle is ignored.
            suppressListeners = true;
            WeatherUtils.requestLockScreenPermission(m());
         }
      }

      ((MainActivity) k()).checkAutoStartManager();
   }

   private void onDailyAlarmToggled(CompoundButton buttonView, boolean isChecked) {
      // With system notifications off, nothing is scheduled or saved and only a toast is shown.
      if (notificationChecker.isNotificationEnabled()) {
         if (isChecked) {
            NotificationHelper.enableDailyNotification(k());
            // Stored as the string "true" or "false". w() and the receiver read it back with
            // Boolean.parseBoolean.
            PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", m());
         } else {
            NotificationHelper.disableDailyNotification(k());
            PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", m());
         }
         ((MainActivity) k()).checkAutoStartManager();
      } else
         Toast.makeText(m(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
   }

   private void onOngoingToggled(CompoundButton buttonView, boolean isChecked) {
      // listenersEnabled is true during the first second after setupViews, and changes in that
      // window are ignored.
      if (listenersEnabled) {
         return;
      }
      if (notificationChecker.isNotificationEnabled()) {
         if (isChecked) {
            // The job is scheduled only when the helper reports the ongoing notification as not
            // yet enabled.
            if (!WeatherUtils.isOngoingNotificationEnabled(k())) {
               com.valmelin.weather.free.job.OngoingNotificationJob.scheduleJob();
            }
            NotificationHelper.startOngoingNotification(k());
            PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, m());
         } else {
            NotificationHelper.stopOngoingNotification(k());
            PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, m());
         }

         ((MainActivity) k()).checkAutoStartManager();
      } else
         Toast.makeText(m(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
   }

   private void onNewsToggled(CompoundButton buttonView, boolean isChecked) {
      // when news is on
      if (isChecked) {
         // Acting only when the stored state differs makes programmatic setChecked calls no-ops,
         // such as the one from the news event and those in the dialog.
         if (!NewsPrefs.isEnabled(k())) {
            NewsPrefs.setEnabled(k(), true);

            ((MainActivity) k()).showNewsPermissionDialog(false);
         }
      } else { // when news is off
         if (NewsPrefs.isEnabled(k())) {
            // When openSettingsRequested is set, news is turned off without confirmation and the
            // flag is consumed.
            if (((MainActivity) k()).openSettingsRequested) {
               NewsPrefs.setEnabled(k(), false);
               newsToggle.setChecked(false);

               ((MainActivity) k()).openSettingsRequested = false;
            } else {
               // show confirm to turn off news dialog
               showNewsTurnOffDialog();
            }
         }
      }
   }

   private void onDarkToggled(CompoundButton buttonView, boolean isChecked) {
      if (isChecked) {
         SharedPreference.setBoolean(k(), "KEY_DARK_BACKGROUND_ENABLE", true);
         // The same event is posted for both states. Receivers have to read the stored preference
         // to learn which.
         EventBus.a().c(Event.DARK_BACKGROUND_ENABLE);
      } else {
         SharedPreference.setBoolean(k(), "KEY_DARK_BACKGROUND_ENABLE", false);
         EventBus.a().c(Event.DARK_BACKGROUND_ENABLE);
      }
      WeatherUtils.refreshWidgets(k());
   }

   private void enableListeners() {
      // From now on onOngoingToggled reacts to changes.
      listenersEnabled = false;
   }

   public void showAutoStartManager() {
      if (rlAutoStartManager != null)
         rlAutoStartManager.setVisibility(View.VISIBLE);
   }

   public void updateAutoStartVisibility() {
      // The auto start row is hidden only when none of the four background features is on.
      boolean foundBackgrounds = WeatherUtils.isOngoingNotificationEnabled(k()) || WeatherUtils.isLockScreenEnabled(k()) || WeatherUtils.isDailyNotificationEnabled(k()) || WeatherUtils.isWeatherNewsEnabled(k());
      if (foundBackgrounds) {
         DebugLog.loge("RETURN when has at less one background running function have enabled");
         return;
      }
      if (rlAutoStartManager != null) {
         rlAutoStartManager.setVisibility(View.GONE);
      }
   }

   public void setRateLayoutHidden(boolean isRemove) {
      if (rateLayout != null) {
         if (isRemove) {
            rateLayout.setVisibility(View.GONE);
         } else {
            rateLayout.setVisibility(View.VISIBLE);
         }
      }
   }

   public void showNewsTurnOffDialog() {
      // Re-checks the toggle while the dialog is up. NewsPrefs is still enabled, so onNewsToggled
      // does nothing. Choosing keep simply leaves it on.
      newsToggle.setChecked(true);
      new MaterialDialog.Builder(k()).a(R.string.lbl_daily_weather_news)
            .b(R.string.lbl_confirm_turn_off_weather_news)
            .d(R.string.txt_turn_off)
            .b((dialog, which) -> {
               // The preference is cleared before the toggle is unchecked, so the unchecked change
               // finds news already off and does not reopen this dialog.
               NewsPrefs.setEnabled(k(), false);
               newsToggle.setChecked(false);
            }).c(R.string.txt_keep)
            .b()
            .show();
   }

   public void hideFullVersionButton() {
      // Only the full version hides the upgrade entry.
      if (AppConfig.isFullVersion)
         fullVersionView.setVisibility(View.GONE);
   }

   private void startLockScreenService() {
      Toast.makeText(k(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();

      Intent locScreenService = new Intent(m(), ServiceLockScreen.class);
      m().startService(locScreenService);
   }

   private void confirmLockScreenOff() {
      AlertDialog.Builder builder = new AlertDialog.Builder(k());

      builder.setMessage(R.string.txt_off_lock_screen);
      // Only the positive button stops the service and saves false.
      builder.setPositiveButton(k().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            m().stopService(new Intent(m(), ServiceLockScreen.class));
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, m());
            settingsListener.onSettingChanged(false, "LOCK_SETTINGS");

            ((MainActivity) k()).checkAutoStartManager();
         }
      });
      builder.setNegativeButton(k().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // Re-checking the toggle must not start a new permission request or service, so the
            // guard is set first.
            suppressListeners = true;
            lockScreenToggle.setChecked(true);
         }
      });
      // The dialog cannot be dismissed without a choice, so the toggle never stays off
      // unconfirmed.
      builder.setCancelable(false);
      builder.show();
   }

   private void showUnitSettingsDialog() {
      FragmentTransaction fragmentTransaction = o().a();
      // The tag "dialog" must match the one used in showDialogFragment.
      Fragment prevDialog = o().a("dialog");
      if (prevDialog != null)
         fragmentTransaction.a(prevDialog);
      fragmentTransaction.a((String) null);

      final Handler handler = new Handler();
      // The dialog is shown 500 ms after the transaction is prepared, while the drawer is closing.
      handler.postDelayed(() -> {
         // Show the dialog.
         showDialogFragment(fragmentTransaction);
      }, 500);
   }

   private static void showDialogFragment(FragmentTransaction fragmentTransaction) {
      UnitSettingsDialog unitSettingsDialog = UnitSettingsDialog.newInstance();
      unitSettingsDialog.show(fragmentTransaction, "dialog");
   }

   private void showLanguageDialog(String countryCode) {
      // Get support language
      String[] languagesSupportEntry = k().getResources().getStringArray(R.array.key_language_support);
      List<String> languagesSupportValue = new ArrayList<>();
      // Default label when the stored language matches no entry. It is compared case-insensitively
      // against the capitalized list entries.
      String currentLang = k().getString(R.string.lbl_auto);
      boolean containCountrySupport = false;

      // process language support
      String country = WeatherUtils.getLanguageByCountry(k(), countryCode);
      for (String l : languagesSupportEntry) {
         Locale locale;
         String[] split = l.split("-");
         if (split.length > 1)
            locale = new Locale(split[0], split[1]);
         else
            locale = new Locale(l);

         if (l.equalsIgnoreCase(LocaleContextHelper.getLanguage(k()))) {
            currentLang = locale.getDisplayName(locale);
         }
         // english language is always select first, no need show at here
         if (!l.equalsIgnoreCase("en")) {
            if (l.equalsIgnoreCase(country)) {
               containCountrySupport = true;
            }
            languagesSupportValue.add(WeatherUtils.capitalize(locale.getDisplayName(locale)));
         }
      }

      Collections.sort(languagesSupportValue);
      // Final order: Auto at 0, English at 1, then the detected country's language if supported
      // and not English, then the rest sorted. That language also stays in the sorted part, so it
      // can appear twice.
      if (!country.equalsIgnoreCase("en") && containCountrySupport) {
         Locale localeCountry = new Locale(country);
         languagesSupportValue.add(0, WeatherUtils.capitalize(localeCountry.getDisplayName(localeCountry)));
      }
      Locale localeEnglish = new Locale("en");
      languagesSupportValue.add(0, WeatherUtils.capitalize(localeEnglish.getDisplayName(localeEnglish)));
      languagesSupportValue.add(0, WeatherUtils.capitalize(k().getString(R.string.lbl_auto)));

      // Index 0, Auto, is preselected when the current language matches no label.
      int selected = 0; // select default if not find current language
      for (int i = 0; i < languagesSupportValue.size(); i++) {
         if (languagesSupportValue.get(i).equalsIgnoreCase(currentLang)) {
            selected = i;
            break;
         }
      }

      final int mSelected = selected;

      LocaleContextHelper.getLanguage(k());

      new MaterialDialog.Builder(k())
            .a(R.string.lbl_select_language)
            .a(languagesSupportValue)
            .a(mSelected, (dialog, itemView, which, text) -> true)
            .c(R.string.Done)
            .a((dialog, which) -> {
               // Choosing the already selected item changes nothing.
               if (dialog.h() != mSelected) {
                  // Index 0 always means Auto, because of the insertion order above.
                  if (dialog.h() == 0) {
                     LocaleContextHelper.setLanguage(k(), "auto");
                     showRestartDialog();
                  } else {
                     // The label is mapped back to a tag by comparing display names without case.
                     // Capitalization therefore does not break the match, and English maps to
                     // "en".
                     String selectedName = languagesSupportValue.get(dialog.h());
                     for (String l : languagesSupportEntry) {
                        Locale locale;
                        String[] split = l.split("-");
                        if (split.length > 1)
                           locale = new Locale(split[0], split[1]);
                        else
                           locale = new Locale(l);

                        // The first tag whose display name matches wins. A label that matches no
                        // tag changes nothing and shows no restart dialog.
                        if (selectedName.equalsIgnoreCase((locale.getDisplayName(locale)))) {
                           LocaleContextHelper.setLanguage(k(), l);

                           showRestartDialog();
                           break;
                        }
                     }
                  }
               }
            }).c();
   }

   private void showRestartDialog() {
      // The dialog cannot be cancelled. It closes itself when the restart runs 3 s later.
      MaterialDialog dialog = new MaterialDialog.Builder(k()).b(R.string.msg_restart_to_change_config)
            .a(false).b(false).c();
      final Handler handler = new Handler();
      handler.postDelayed(() -> {
         dialog.dismiss();
         // The ongoing notification and the widgets are redrawn before the activity task is
         // cleared and restarted, so they pick up the new language.
         if (ongoingToggle.isChecked())
            NotificationHelper.startOngoingNotification(k());

         WeatherUtils.refreshWidgets(k());
         Intent intent = new Intent(k(), MainActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         k().startActivity(intent);
      }, 3000);
   }

   @SuppressLint("CheckResult")
   void detectCountryAndShowLanguages() {
      // Get the country code from the SIM card or network first, then by ip address
      g_2.a(getSimCountryObservable(), getCountryCodeByIpObservable())
            .a(NavigationDrawerFragment::isNotEmpty)
            .b("US")
            .b(a.a.i.a_2.b())
            .a(a.a.a.b.a_2.a())
            .a(this::onCountryDetected,
                  this::onCountryError);
   }

   private static boolean isNotEmpty(String countryCode) {
      return !TextUtils.isEmpty(countryCode);
   }

   private void onCountryDetected(String countryCode) {
      showLanguageDialog(countryCode);
   }

   private void onCountryError(Throwable throwable) {
      showLanguageDialog("US");
   }

   public g_2<String> getCountryCodeByIpObservable() {
      return g_2.a((i_2<String>) this::fetchCountryByIp);
   }

   private void fetchCountryByIp(h_2 e) {
      try {
         // A code found earlier is reused without a network call.
         String countryCodeByIp = SharedPreference.getString(k(), "KEY_COUNTRY_CODE_BY_IP", "");
         if (!countryCodeByIp.isEmpty()) {
            e.a(countryCodeByIp);
         } else {
            try {
               CountryCodeFetcher fetcher = new CountryCodeFetcher();
               String data = fetcher.fetch("http://gsp1.apple.com/pep/gcc");
               // Only non-empty results are cached. When data is null, the exception is caught and
               // no code is passed on before completion.
               if (data != null && !data.isEmpty()) {
                  SharedPreference.setString(k(), "KEY_COUNTRY_CODE_BY_IP", data);
               }
               e.a(data.toLowerCase());
            } catch (Exception e2) {

            }
         }
      } catch (Exception e3) {
         // Any other failure passes an empty code, which isNotEmpty then drops.
         e.a("");
      }
      e.I_();
   }

   /* Country Sim Card and Network Operator Detection */
   private g_2<String> getSimCountryObservable() {
      return g_2.a((i_2<String>) this::fetchCountryBySim);
   }

   private void fetchCountryBySim(h_2 e) {
      try {
         TelephonyManager manager = (TelephonyManager) k().getSystemService(Context.TELEPHONY_SERVICE);
         String simCountryISO = manager.getSimCountryIso();
         // Only two-letter ISO codes are accepted. Lowercasing uses Locale.US so the result does
         // not depend on the device locale.
         if (simCountryISO != null && simCountryISO.length() == 2) {
            e.a(simCountryISO.toLowerCase(Locale.US));
         } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            String networkCountryIso = manager.getNetworkCountryIso();
            if (networkCountryIso != null && networkCountryIso.length() == 2) {
               e.a(networkCountryIso.toLowerCase(Locale.US));
            }
         }
      } catch (Exception eer) {
         e.a("");
      }
      e.I_();
   }

   private void closeDrawer() {
      if (drawerLayout != null) {
         drawerLayout.i(drawerView);
      }
   }

   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.llLocation:
            closeDrawer();
            // The drawer is locked closed when opening the location screen.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // Position 0 is the location screen and 1 is home, the default selectedPosition.
            selectItem(0, true);
            break;
         case R.id.llHome:
            selectItem(1, true);
            closeDrawer();
            break;
         case R.id.llMoreApp:
            closeDrawer();
            AppActions.openMoreApps(k());
            break;
         case R.id.llRate:
            closeDrawer();
            WeatherUtils.rateApp(k());
            break;
         case R.id.llShare:
            closeDrawer();
            AppActions.shareApp(m());
            break;
         case R.id.ll_report_problem:
            closeDrawer();
            AppActions.reportProblem(k());
            break;
         case R.id.ll_get_full_version:
            closeDrawer();
            AppActions.openFullVersion(k());
            break;
         case R.id.llWeatherRadar:
            closeDrawer();
            if (k() instanceof MainActivity) {
               ((MainActivity) k()).openRadar();
            }
            break;
         case R.id.ll_weather_widgets:
            closeDrawer();
            startActivity(new Intent(k(), AppWidgetsGuideActivity.class));
            break;
         case R.id.ll_unit_settings:
            closeDrawer();
            showUnitSettingsDialog();
            break;
         case R.id.ll_languages_settings:
            closeDrawer();
            detectCountryAndShowLanguages();
            break;
         case R.id.iv_auto_start_description:
            showAutoStartDialog();
            break;
         default:
            break;
      }
   }

   private void showAutoStartDialog() {
      new MaterialDialog.Builder(k()).b(R.string.lbl_enable_auto_start_content)
            .c(R.string.lbl_ok_got_it).b().show();
   }

   public void setupDrawer(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
      // Stored in static fields, so the last fragment that calls this owns the drawer for every
      // instance.
      drawerView = m().findViewById(fragmentId);
      NavigationDrawerFragment.drawerLayout = drawerLayout;
      drawerToggle = new ActionBarDrawerToggle(m(),
            drawerLayout, toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close) {
         @Override
         public void b(View drawerView) {
            super.b(drawerView);
            if (!NavigationDrawerFragment.this.s()) return;
            NavigationDrawerFragment.this.m().d();
         }

         @Override
         public void a(View drawerView) {
            super.a(drawerView);
            if (!NavigationDrawerFragment.this.s()) return;
            if (!navLearned) {
               navLearned = true;
               // Persisted only once. The key matches the one read in a(Bundle).
               PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.m()).edit().putBoolean("navigation_drawer_learned", true).apply();
            }
            NavigationDrawerFragment.this.m().d();

         }
      };

      // Run drawer setup right after returning to the main thread.
      NavigationDrawerFragment.this.drawerLayout.post(new Runnable() {
         @Override
         public void run() {
            drawerToggle.a(false);
            drawerToggle.a();
         }
      });
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
         // The host activity must implement NavigationDrawerCallbacks, otherwise attaching fails
         // with a clearer message.
         callbacks = (NavigationDrawerCallbacks) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
      }
   }

   @Override
   public void d() {
      super.d();
      // Cleared so that selectItem does not call into a detached activity. selectItem checks for
      // null.
      callbacks = null;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean a(MenuItem item) {
      // drawerToggle is static and assigned only in setupDrawer.
      return drawerToggle.a(item) || super.a(item);
   }

   /**
    * withDelay only decides whether the drawer is closed. The position is always recorded and
    * reported.
    */
   public void selectItem(int position, boolean withDelay) {
      selectedPosition = position;
      if (drawerLayout != null && withDelay)
         drawerLayout.i(drawerView);
      if (callbacks != null)
         callbacks.onNavigationDrawerItemSelected(position);
   }

   @Override
   public void onSettingChanged(boolean isLocked, String source) {
      // The guard stops this programmatic update from reaching the lock screen handler, which
      // would otherwise save the value or show dialogs again. It is reset afterwards in case no
      // change fired.
      suppressListeners = true;
      lockScreenToggle.setChecked(isLocked);
      suppressListeners = false;
      // Kept in lastSettingSource.
      lastSettingSource = source;
   }

   @Override
   public void z_() {
      super.z_();
   }

   @Override
   public void y_() {
      super.y_();
   }

   @Override
   public void E_() {
      super.E_();
   }

   @Override
   public void g() {
      super.g();
      // Releases the ButterKnife bindings made in onCreateView.
      unbinder.unbind();
   }

   @OnClick(R.id.ll_auto_start_manager)
   public void onViewClicked() {
      // requireNonNull throws when the fragment has no context.
      AutoStartHelper.openAutoStartSettings(k(), ((MainActivity) Objects.requireNonNull(k())).autoStartDialogListener);
   }

   public interface NavigationDrawerCallbacks {
      void onNavigationDrawerItemSelected(int position);
   }

   /**
    * Must be set before the lock toggle changes, because onLockScreenToggled and the confirm
    * dialog call it without a null check.
    */
   public void setLockStateListener(LockStateListener settingsListener) {
      this.settingsListener = settingsListener;
   }

   // broadcast receiver to receive settings change
   private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
         // update the side menu to correct values
         suppressListeners = true;
         lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", m())));
         dailyAlarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", m())));
      }
   };
}
