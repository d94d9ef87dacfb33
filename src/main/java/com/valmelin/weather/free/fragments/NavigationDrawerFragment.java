/*
 * Runs the app's side navigation drawer. It routes taps on the drawer rows to navigation, sharing,
 * rating, radar, widget-guide, unit and language actions, and keeps five toggles (lock screen,
 * daily notification, ongoing notification, weather news, dark background) matched to stored
 * preferences. The toggle handlers write preferences and start or stop the matching service,
 * schedule or notification. onResume, the settings broadcast receiver, EventBus events and the
 * LockStateListener callback write stored values back into the toggles, with suppressListeners set
 * around the lock toggle so those writes are not treated as user taps. onCreate must run before
 * onCreateView, and the host must call setupDrawer before drawer or options-menu handling.
 */
package com.valmelin.weather.free.fragments;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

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
import com.valmelin.weather.free.job.OngoingNotificationJob;
import com.valmelin.weather.free.network.ApiUrls;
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
import com.valmelin.weather.free.weather.listener.LockStateListener;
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

public class NavigationDrawerFragment extends BaseFragment implements View.OnClickListener, LockStateListener {
   /**
    * Static, so one value is shared by every instance of this fragment. It is assigned in
    * setupDrawer and stays null until that runs.
    */
   public static DrawerLayout drawerLayout;
   public static View drawerView;
   /**
    * Holds the host activity cast in onAttach and is cleared in onDetach. selectItem skips the
    * callback while it is null.
    */
   private NavigationDrawerCallbacks callbacks;

   private View rootView;
   /**
    * Loaded from default shared preferences in onCreate. The drawer's first onDrawerOpened sets it
    * to true and saves it.
    */
   private boolean navLearned;
   /**
    * Assigned through setLockStateListener. The lock toggle handler and the turn-off dialog call
    * it without a null check, so it must be set before the user can change the lock screen toggle.
    */
   private LockStateListener settingsListener;
   /**
    * Created in setupDrawer. onOptionsItemSelected dereferences it directly, so setupDrawer has to
    * run before any options item is handled.
    */
   private static ActionBarDrawerToggle drawerToggle;
   /** The country lookup behind the languages dialog, disposed with the fragment. */
   private Disposable countryDetection;

   /**
    * In onClick, position 0 is the location row and position 1 is the home row. The value is
    * restored from saved instance state in onCreate.
    */
   private int selectedPosition = 1;
   private View fullVersionView;
   private MainActivity mainActivity;

   private ToggleButton lockScreenToggle;
   private ToggleButton dailyAlarmToggle;
   private ToggleButton ongoingToggle;
   private ToggleButton darkToggle;
   private ToggleButton newsToggle;

   private LinearLayout rateLayout;
   /**
    * Records the source string from the most recent onLockStateChanged call.
    */
   private String lastSettingSource;

   /**
    * Built in onCreate. It gates both notification toggles: if notifications are off at the system
    * level, those handlers show a toast and change nothing stored.
    */
   private NotificationChecker notificationChecker;
   // while true, ongoing toggle changes are ignored; cleared 1s after the views are set up
   private boolean ignoreOngoingChanges = true;
   /**
    * Set while code, not the user, changes the lock screen toggle. Only onLockScreenToggled reads
    * it. That handler clears the flag when it finds it set, so one suppressed change is used up
    * per arming.
    */
   private boolean suppressListeners = false;

   /**
    * Bound by ButterKnife in onCreateView and hidden at once in setupViews. showAutoStartManager
    * reveals it, and updateAutoStartVisibility hides it again only when no background feature is
    * on.
    */
   @BindView(R.id.rl_auto_start_manager)
   RelativeLayout rlAutoStartManager;

   @BindView(R.id.ll_auto_start_manager)
   LinearLayout llAutoStartManager;

   /**
    * Returned by ButterKnife.bind and released in onDestroyView, after which the bound fields are
    * cleared.
    */
   Unbinder unbinder;

   @Override
   public void onResume() {
      super.onResume();
      // Only the lock screen handler honours this flag. The daily, ongoing, news and dark handlers
      // still run below whenever setChecked actually changes their state.
      suppressListeners = true;

      // check all settings
      dailyAlarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
      // While ignoreOngoingChanges is still true, which is the first second after setupViews, the
      // ongoing handler ignores this call.
      ongoingToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
      lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
      newsToggle.setChecked(NewsPrefs.isWeatherNewsEnabled(getContext()));
      darkToggle.setChecked(SharedPreference.getBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false));

      // If the lock toggle's state changed above, its handler has already consumed and cleared the
      // flag. This line covers the case where it did not change.
      suppressListeners = false;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Created before any view exists, because setupViews reads it while wiring the toggles.
      notificationChecker = new NotificationChecker(getContext());
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // Decides whether the first drawer open still has to be recorded. See onDrawerOpened in
      // setupDrawer.
      navLearned = sp.getBoolean("navigation_drawer_learned", false);

      if (savedInstanceState != null) {
         // The key must match the one written in onSaveInstanceState. Without saved state the position stays
         // at 1, the home entry.
         selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
      }

      // The host activity must be a MainActivity, or this cast throws. onAttach separately
      // requires it to implement NavigationDrawerCallbacks.
      mainActivity = (MainActivity) getActivity();
      // Registered here and unregistered in onDestroy(). The two must stay paired or the receiver leaks.
      mainActivity.registerReceiver(settingsReceiver, new IntentFilter("com.valmelin.weather.free.weather.unlock"));
      setHasOptionsMenu(true);
      // Paired with the unregister in onDestroy(). Events arrive on the main thread only between these two
      // calls.
      EventBus.getDefault().register(this);
   }

   @Override
   public void onDestroy() {
      // Reverses the two registrations made in onCreate. Disposing countryDetection stops a
      // pending country lookup from calling showLanguageDialog after the fragment is gone.
      mainActivity.unregisterReceiver(settingsReceiver);
      EventBus.getDefault().unregister(this);
      if (countryDetection != null) countryDetection.dispose();
      super.onDestroy();
   }

   /**
    * Delivered on the main thread. Registration happens in onCreate, before onCreateView sets
    * newsToggle, which is why the null check is needed.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onMessageEvent(Event event) {
      if (event == Event.WEATHER_NEWS_STATUS_CHANGED) {
         if (newsToggle != null) {
            // Re-entering onNewsToggled with the stored value does nothing, because both of its
            // branches compare against the same NewsPrefs value and find no change.
            newsToggle.setChecked(NewsPrefs.isWeatherNewsEnabled(getContext()));
         }
      }
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      // Read back under the same key in onCreate when the fragment is recreated.
      savedInstanceState.putInt("selected_navigation_drawer_position", selectedPosition);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
      unbinder = ButterKnife.bind(this, rootView);
      setHasOptionsMenu(true);
      // setupViews relies on rootView and on the ButterKnife fields bound on the line above.
      setupViews();
      // mainActivity is assigned in onCreate, which therefore has to run before this.
      mainActivity.setLockStateListener(this);
      return rootView;
   }

   @SuppressLint("ObsoleteSdkInt")
   public void setupViews() {
      // Shows the app version from the package manager. If the lookup fails, the exception is
      // swallowed and the label keeps its layout text.
      TextView tvVersion = rootView.findViewById(R.id.tv_version);
      try {
         PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
         String version = pInfo.versionName;
         tvVersion.setText(getResources().getString(R.string.app_version) + " " + version);
      } catch (Exception e) {

      }

      LinearLayout llNavigation = (LinearLayout) rootView.findViewById(R.id.llNavigation);
      LinearLayout llHome = (LinearLayout) rootView.findViewById(R.id.llHome);
      LinearLayout llShare = (LinearLayout) rootView.findViewById(R.id.llShare);
      LinearLayout llReportProblem = (LinearLayout) rootView.findViewById(R.id.ll_report_problem);
      LinearLayout llMoreApp = (LinearLayout) rootView.findViewById(R.id.llMoreApp);
      LinearLayout llLocation = (LinearLayout) rootView.findViewById(R.id.llLocation);
      LinearLayout llGetFullVersion = (LinearLayout) rootView.findViewById(R.id.ll_get_full_version);
      LinearLayout llWeatherRadar = (LinearLayout) rootView.findViewById(R.id.llWeatherRadar);
      LinearLayout llWeatherWidgets = (LinearLayout) rootView.findViewById(R.id.ll_weather_widgets);
      LinearLayout llUnitSettings = (LinearLayout) rootView.findViewById(R.id.ll_unit_settings);
      LinearLayout llLanguagesSettings = (LinearLayout) rootView.findViewById(R.id.ll_languages_settings);

      rateLayout = (LinearLayout) rootView.findViewById(R.id.llRate);

      // hide dark mode toggle
      View rlDarkBackground = rootView.findViewById(R.id.rl_dark_background);
      // Only the row is hidden. darkToggle is still looked up and given a listener below.
      rlDarkBackground.setVisibility(View.GONE);

      // hide auto start manager toggle
      rlAutoStartManager.setVisibility(View.GONE);

      fullVersionView = rootView.findViewById(R.id.rl_get_full_version);
      lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
      dailyAlarmToggle = rootView.findViewById(R.id.tg_alarm);
      ongoingToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
      newsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
      darkToggle = rootView.findViewById(R.id.tg_dark_background);

      // The radar row is hidden on API levels below 21 (Lollipop).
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
      llGetFullVersion.setOnClickListener(this);
      llWeatherRadar.setOnClickListener(this);
      llWeatherWidgets.setOnClickListener(this);
      llUnitSettings.setOnClickListener(this);
      llLanguagesSettings.setOnClickListener(this);
      // This info icon also goes through onClick, which opens the auto-start explanation dialog
      // without closing the drawer.
      rootView.findViewById(R.id.iv_auto_start_description).setOnClickListener(this);

      // No change listeners are attached yet, so these setChecked calls fire nothing. The ongoing
      // value set here is overwritten from the stored preference two lines below.
      if (notificationChecker.areNotificationsEnabled()) {
         dailyAlarmToggle.setClickable(true);
         ongoingToggle.setChecked(true);
      } else {
         dailyAlarmToggle.setClickable(false);
         ongoingToggle.setChecked(false);
      }
      dailyAlarmToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
      ongoingToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
      lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));

      // Listeners are attached only after the stored values are applied, so the initial setChecked
      // calls above do not run any handler.
      lockScreenToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onLockScreenToggled(buttonView, isChecked));
      dailyAlarmToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDailyAlarmToggled(buttonView, isChecked));
      ongoingToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onOngoingToggled(buttonView, isChecked));
      newsToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onNewsToggled(buttonView, isChecked));
      darkToggle.setOnCheckedChangeListener((buttonView, isChecked) -> onDarkToggled(buttonView, isChecked));
      // Needs fullVersionView, which is assigned earlier in this method.
      hideFullVersionButton();

      // start reacting to ongoing toggle changes after 1s
      new Handler().postDelayed(() -> enableListeners(), 1000);
   }

   /**
    * Turning the toggle off only opens a confirmation; nothing is stored until the user confirms.
    * Turning it on needs overlay permission. With permission, it saves true, notifies
    * settingsListener with "LOCK_SETTINGS" and starts ServiceLockScreen. checkAutoStartManager
    * runs on every path except the suppressed early return.
    */
   private void onLockScreenToggled(CompoundButton buttonView, boolean isChecked) {
      if (suppressListeners) {
         suppressListeners = false;
         return;
      }
      if (!isChecked) {
         confirmLockScreenOff();
      } else {
         if (WeatherUtils.canDrawOverlays(getActivity())) {
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
            settingsListener.onLockStateChanged(true, "LOCK_SETTINGS");
            startLockScreenService();
         } else {
            // Nothing is saved before the permission request. Arming the flag makes the next
            // change to this toggle be swallowed once instead of handled.
            suppressListeners = true;
            WeatherUtils.requestOverlayPermission(getActivity());
         }
      }

      ((MainActivity) getContext()).checkAutoStartManager();
   }

   /**
    * When system notifications are disabled, only a toast is shown. The toggle keeps its new
    * visual state, while the preference and the schedule stay as they were.
    */
   private void onDailyAlarmToggled(CompoundButton buttonView, boolean isChecked) {
      if (notificationChecker.areNotificationsEnabled()) {
         if (isChecked) {
            NotificationHelper.scheduleDailyNotification(getContext());
            // Stored as the string "true" or "false". onResume() and the receiver read it back with
            // Boolean.parseBoolean.
            PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", getActivity());
         } else {
            NotificationHelper.cancelDailyNotification(getContext());
            PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", getActivity());
         }
         ((MainActivity) getContext()).checkAutoStartManager();
      } else
         Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
   }

   private void onOngoingToggled(CompoundButton buttonView, boolean isChecked) {
      // ignoreOngoingChanges is true during the first second after setupViews, and changes in that
      // window are ignored.
      if (ignoreOngoingChanges) {
         return;
      }
      if (notificationChecker.areNotificationsEnabled()) {
         if (isChecked) {
            // This check runs before the preference below is saved, so the job is scheduled only
            // when the ongoing feature was not already considered enabled.
            if (!WeatherUtils.isOngoingNotificationEnabled(getContext())) {
               OngoingNotificationJob.scheduleJob();
            }
            NotificationHelper.showOngoingNotification(getContext());
            PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
         } else {
            NotificationHelper.cancelOngoingNotification(getContext());
            PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
         }

         ((MainActivity) getContext()).checkAutoStartManager();
      } else
         Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
   }

   /**
    * Each branch first compares against the stored NewsPrefs value, so re-entrant setChecked calls
    * that match storage are no-ops. Turning on saves true and asks MainActivity for its news
    * permission dialog. Turning off either disables directly, when
    * MainActivity.openSettingsRequested is set, or asks for confirmation.
    */
   private void onNewsToggled(CompoundButton buttonView, boolean isChecked) {
      // when news is on
      if (isChecked) {
         if (!NewsPrefs.isWeatherNewsEnabled(getContext())) {
            NewsPrefs.setWeatherNewsEnabled(getContext(), true);

            ((MainActivity) getContext()).showNewsPermissionDialog(false);
         }
      } else { // when news is off
         if (NewsPrefs.isWeatherNewsEnabled(getContext())) {
            if (((MainActivity) getContext()).openSettingsRequested) {
               NewsPrefs.setWeatherNewsEnabled(getContext(), false);
               // This re-enters the handler with false, but the preference is already false by
               // then, so the inner branch is skipped.
               newsToggle.setChecked(false);

               ((MainActivity) getContext()).openSettingsRequested = false;
            } else {
               // show confirm to turn off news dialog
               showNewsTurnOffDialog();
            }
         }
      }
   }

   /**
    * Both branches post the same event, so subscribers have to read KEY_DARK_BACKGROUND_ENABLE to
    * learn the new state. All widgets are refreshed afterwards.
    */
   private void onDarkToggled(CompoundButton buttonView, boolean isChecked) {
      if (isChecked) {
         SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", true);
         EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
      } else {
         SharedPreference.setBoolean(getContext(), "KEY_DARK_BACKGROUND_ENABLE", false);
         EventBus.getDefault().post(Event.DARK_BACKGROUND_ENABLE);
      }
      WeatherUtils.updateAllWidgets(getContext());
   }

   private void enableListeners() {
      // Called once from the delayed runnable posted in setupViews. After this, the ongoing toggle
      // handler acts on changes.
      ignoreOngoingChanges = false;
   }

   public void showAutoStartManager() {
      // The field is null before onCreateView binds it and after onDestroyView unbinds it.
      if (rlAutoStartManager != null)
         rlAutoStartManager.setVisibility(View.VISIBLE);
   }

   public void updateAutoStartVisibility() {
      // True if any one of the four background features (ongoing notification, lock screen, daily
      // notification, weather news) is enabled. In that case the row keeps its current visibility.
      boolean foundBackgrounds = WeatherUtils.isOngoingNotificationEnabled(getContext()) || WeatherUtils.isLockScreenEnabled(getContext()) || WeatherUtils.isDailyNotificationEnabled(getContext()) || WeatherUtils.isWeatherNewsEnabled(getContext());
      if (foundBackgrounds) {
         DebugLog.loge("RETURN when has at less one background running function have enabled");
         return;
      }
      if (rlAutoStartManager != null) {
         rlAutoStartManager.setVisibility(View.GONE);
      }
   }

   /**
    * Sets the lock screen toggle from KEY_LOCK_SCREEN without running its handler.
    */
   public void updateLockScreenSwitch() {
      // If the stored value already matches the toggle, no listener fires and the next line clears
      // the flag. Otherwise the handler consumes it first.
      suppressListeners = true;
      lockScreenToggle.setChecked(PreferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getContext()));
      suppressListeners = false;
   }

   public void setRateLayoutHidden(boolean isRemove) {
      // rateLayout is null until setupViews runs, so calls made before then are ignored.
      if (rateLayout != null) {
         if (isRemove) {
            rateLayout.setVisibility(View.GONE);
         } else {
            rateLayout.setVisibility(View.VISIBLE);
         }
      }
   }

   public void showNewsTurnOffDialog() {
      // Re-checking first keeps the toggle showing "on" while the dialog is open. That re-entrant
      // handler call sees news still enabled and does nothing. "Keep" leaves everything as is.
      // "Turn off" saves false before unchecking, so the handler it triggers finds nothing to
      // change.
      newsToggle.setChecked(true);
      new MaterialDialog.Builder(getContext()).title(R.string.lbl_daily_weather_news)
            .content(R.string.lbl_confirm_turn_off_weather_news)
            .negativeText(R.string.txt_turn_off)
            .onNegative((dialog, which) -> {
               NewsPrefs.setWeatherNewsEnabled(getContext(), false);
               newsToggle.setChecked(false);
            }).positiveText(R.string.txt_keep)
            .build()
            .show();
   }

   public void hideFullVersionButton() {
      // Depends on fullVersionView, so it can only run after setupViews has assigned it.
      if (AppConfig.isFullVersion)
         fullVersionView.setVisibility(View.GONE);
   }

   /**
    * Only called after KEY_LOCK_SCREEN has been saved as true and the overlay permission check has
    * passed.
    */
   private void startLockScreenService() {
      Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();

      Intent locScreenService = new Intent(getActivity(), ServiceLockScreen.class);
      getActivity().startService(locScreenService);
   }

   /**
    * The dialog cannot be cancelled, so the user must pick a button. "Turn off" stops
    * ServiceLockScreen, saves false, notifies settingsListener and rechecks auto-start. "Keep"
    * arms suppressListeners before re-checking the toggle, so the handler swallows that change
    * instead of taking the enable path again.
    */
   private void confirmLockScreenOff() {
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

      builder.setMessage(R.string.txt_off_lock_screen);
      builder.setPositiveButton(getContext().getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int which) {
            getActivity().stopService(new Intent(getActivity(), ServiceLockScreen.class));
            PreferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
            settingsListener.onLockStateChanged(false, "LOCK_SETTINGS");

            ((MainActivity) getContext()).checkAutoStartManager();
         }
      });
      builder.setNegativeButton(getContext().getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            suppressListeners = true;
            lockScreenToggle.setChecked(true);
         }
      });
      builder.setCancelable(false);
      builder.show();
   }

   /**
    * Removes any fragment already tagged "dialog" and adds the transaction to the back stack.
    * After a 500 ms delay, DialogFragment.show adds UnitSettingsDialog under the same tag and
    * commits the transaction.
    */
   private void showUnitSettingsDialog() {
      FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
      Fragment prevDialog = getFragmentManager().findFragmentByTag("dialog");
      if (prevDialog != null)
         fragmentTransaction.remove(prevDialog);
      fragmentTransaction.addToBackStack(null);

      final Handler handler = new Handler();
      handler.postDelayed(() -> {
         // Show the dialog.
         showDialogFragment(fragmentTransaction);
      }, 500);
   }

   /**
    * Static, so it only uses the transaction passed in.
    */
   private static void showDialogFragment(FragmentTransaction fragmentTransaction) {
      UnitSettingsDialog unitSettingsDialog = UnitSettingsDialog.newInstance();
      unitSettingsDialog.show(fragmentTransaction, "dialog");
   }

   /**
    * Builds the picker list in this order: index 0 is the localized "auto" label, index 1 is
    * English, then the detected country's language if it is among the supported entries and is not
    * English, then the remaining entries sorted. Each name is the locale's native display name,
    * capitalized. Choosing a different item stores the matching entry code, or "auto", and
    * restarts the app.
    */
   private void showLanguageDialog(String countryCode) {
      // Get support language
      String[] languagesSupportEntry = getContext().getResources().getStringArray(R.array.key_language_support);
      List<String> languagesSupportValue = new ArrayList<>();
      // Starts as the auto label, so a stored "auto" setting or an unmatched language selects
      // index 0 in the loop below.
      String currentLang = getContext().getString(R.string.lbl_auto);
      boolean containCountrySupport = false;

      // process language support
      String country = WeatherUtils.getLanguageForCountry(getContext(), countryCode);
      for (String l : languagesSupportEntry) {
         Locale locale;
         // Entries with a hyphen, such as "pt-BR", become a language plus region locale. Entries
         // without one use the language only.
         String[] split = l.split("-");
         if (split.length > 1)
            locale = new Locale(split[0], split[1]);
         else
            locale = new Locale(l);

         if (l.equalsIgnoreCase(LocaleContextHelper.getLanguage(getContext()))) {
            currentLang = locale.getDisplayName(locale);
         }
         // english language is always select first, no need show at here
         if (!l.equalsIgnoreCase("en")) {
            // containCountrySupport is set only when the country's language is one of the
            // supported entries.
            if (l.equalsIgnoreCase(country)) {
               containCountrySupport = true;
            }
            languagesSupportValue.add(WeatherUtils.capitalize(locale.getDisplayName(locale)));
         }
      }

      // Sorts by String natural order of the capitalized native names. English and Auto are
      // prepended after sorting, so they stay at the top.
      Collections.sort(languagesSupportValue);
      if (!country.equalsIgnoreCase("en") && containCountrySupport) {
         Locale localeCountry = new Locale(country);
         languagesSupportValue.add(0, WeatherUtils.capitalize(localeCountry.getDisplayName(localeCountry)));
      }
      Locale localeEnglish = new Locale("en");
      languagesSupportValue.add(0, WeatherUtils.capitalize(localeEnglish.getDisplayName(localeEnglish)));
      languagesSupportValue.add(0, WeatherUtils.capitalize(getContext().getString(R.string.lbl_auto)));

      int selected = 0; // select default if not find current language
      for (int i = 0; i < languagesSupportValue.size(); i++) {
         // The match ignores case, so a stored "fr" gives currentLang "français", which matches
         // the capitalized "Français" in the list.
         if (languagesSupportValue.get(i).equalsIgnoreCase(currentLang)) {
            selected = i;
            break;
         }
      }

      // A final copy of the initial index, for use inside the lambdas below.
      final int mSelected = selected;

      LocaleContextHelper.getLanguage(getContext());

      new MaterialDialog.Builder(getContext())
            .title(R.string.lbl_select_language)
            .items(languagesSupportValue)
            .itemsCallbackSingleChoice(mSelected, (dialog, itemView, which, text) -> true)
            .positiveText(R.string.Done)
            .onPositive((dialog, which) -> {
               // Nothing is stored when the final selection equals the initial one. For other
               // rows, the chosen name is matched back to an entry code by comparing native
               // display names while ignoring case, and the first entry that matches is stored.
               if (dialog.getSelectedIndex() != mSelected) {
                  if (dialog.getSelectedIndex() == 0) {
                     LocaleContextHelper.setLanguage(getContext(), "auto");
                     showRestartDialog();
                  } else {
                     String selectedName = languagesSupportValue.get(dialog.getSelectedIndex());
                     for (String l : languagesSupportEntry) {
                        Locale locale;
                        String[] split = l.split("-");
                        if (split.length > 1)
                           locale = new Locale(split[0], split[1]);
                        else
                           locale = new Locale(l);

                        if (selectedName.equalsIgnoreCase((locale.getDisplayName(locale)))) {
                           LocaleContextHelper.setLanguage(getContext(), l);

                           showRestartDialog();
                           break;
                        }
                     }
                  }
               }
            }).show();
   }

   /**
    * Shows a message that cannot be dismissed. After 3000 ms it closes that message, re-posts the
    * ongoing notification if its toggle is checked, refreshes widgets and relaunches MainActivity
    * with NEW_TASK and CLEAR_TASK, which clears the current task so the app starts again under the
    * new language.
    */
   private void showRestartDialog() {
      MaterialDialog dialog = new MaterialDialog.Builder(getContext()).content(R.string.msg_restart_to_change_config)
            .cancelable(false).canceledOnTouchOutside(false).show();
      final Handler handler = new Handler();
      handler.postDelayed(() -> {
         dialog.dismiss();
         if (ongoingToggle.isChecked())
            NotificationHelper.showOngoingNotification(getContext());

         WeatherUtils.updateAllWidgets(getContext());
         Intent intent = new Intent(getContext(), MainActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
         intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
         getContext().startActivity(intent);
      }, 3000);
   }

   @SuppressLint("CheckResult")
   void detectCountryAndShowLanguages() {
      // Get the country code from the SIM card or network first, then by ip address
      countryDetection = Observable.concat(getSimCountryObservable(), getCountryCodeByIpObservable())
            .filter(NavigationDrawerFragment::isNotEmpty)
            .first("US")
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(this::onCountryDetected,
                  this::onCountryError);
   }

   private static boolean isNotEmpty(String countryCode) {
      // Rejects both null and "", so the empty string emitted by the catch blocks is dropped here.
      return !TextUtils.isEmpty(countryCode);
   }

   private void onCountryDetected(String countryCode) {
      showLanguageDialog(countryCode);
   }

   private void onCountryError(Throwable throwable) {
      // Uses the same "US" fallback as the default given to first.
      showLanguageDialog("US");
   }

   public Observable<String> getCountryCodeByIpObservable() {
      return Observable.create((ObservableOnSubscribe<String>) this::fetchCountryByIp);
   }

   /**
    * A non-empty cached KEY_COUNTRY_CODE_BY_IP value is emitted as stored. Otherwise the code is
    * fetched from ApiUrls.getCountryCodeUrl(), cached when non-empty, and emitted in lower case.
    * If the inner fetch throws, nothing is emitted and onComplete lets first fall back to "US". If
    * the outer block throws, "" is emitted and then filtered out.
    */
   private void fetchCountryByIp(ObservableEmitter e) {
      try {
         String countryCodeByIp = SharedPreference.getString(getContext(), "KEY_COUNTRY_CODE_BY_IP", "");
         if (!countryCodeByIp.isEmpty()) {
            e.onNext(countryCodeByIp);
         } else {
            try {
               CountryCodeFetcher fetcher = new CountryCodeFetcher();
               String data = fetcher.fetch(ApiUrls.getCountryCodeUrl());
               if (data != null && !data.isEmpty()) {
                  SharedPreference.setString(getContext(), "KEY_COUNTRY_CODE_BY_IP", data);
               }
               e.onNext(data.toLowerCase());
            } catch (Exception e2) {

            }
         }
      } catch (Exception e3) {
         e.onNext("");
      }
      e.onComplete();
   }

   /* Country Sim Card and Network Operator Detection */
   private Observable<String> getSimCountryObservable() {
      return Observable.create((ObservableOnSubscribe<String>) this::fetchCountryBySim);
   }

   /**
    * The SIM country is used when it has exactly two letters. Otherwise the network country is
    * used, but only on non-CDMA phones. Both are lower-cased with Locale.US so the result does not
    * depend on the device locale's case rules. When nothing qualifies, the source completes empty
    * and concat moves on to the IP source.
    */
   private void fetchCountryBySim(ObservableEmitter e) {
      try {
         TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
         String simCountryISO = manager.getSimCountryIso();
         if (simCountryISO != null && simCountryISO.length() == 2) {
            e.onNext(simCountryISO.toLowerCase(Locale.US));
         } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
            String networkCountryIso = manager.getNetworkCountryIso();
            if (networkCountryIso != null && networkCountryIso.length() == 2) {
               e.onNext(networkCountryIso.toLowerCase(Locale.US));
            }
         }
      } catch (Exception eer) {
         e.onNext("");
      }
      e.onComplete();
   }

   private void closeDrawer() {
      // Safe to call before setupDrawer has set the static layout, because it checks for null
      // first.
      if (drawerLayout != null) {
         drawerLayout.closeDrawer(drawerView);
      }
   }

   @Override
   public void onClick(View v) {
      // Most rows close the drawer and then act. The home row closes it twice, once inside
      // selectItem(1, true) and once through closeDrawer. The auto-start info icon leaves the
      // drawer open.
      switch (v.getId()) {
         case R.id.llLocation:
            closeDrawer();
            // Keeps the drawer closed and blocks swipe-open while the location screen is shown,
            // until something else sets another lock mode. This line dereferences the static
            // drawerLayout without the null check that closeDrawer uses.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            selectItem(0, true);
            break;
         case R.id.llHome:
            selectItem(1, true);
            closeDrawer();
            break;
         case R.id.llMoreApp:
            closeDrawer();
            AppActions.openMoreApps(getContext());
            break;
         case R.id.llRate:
            closeDrawer();
            AppActions.rateApp(getContext());
            break;
         case R.id.llShare:
            closeDrawer();
            AppActions.shareApp(getActivity());
            break;
         case R.id.ll_report_problem:
            closeDrawer();
            AppActions.reportProblem(getContext());
            break;
         case R.id.ll_get_full_version:
            closeDrawer();
            AppActions.openFullVersion(getContext());
            break;
         case R.id.llWeatherRadar:
            closeDrawer();
            // Guards the cast, so the radar is opened only when the context is a MainActivity.
            if (getContext() instanceof MainActivity) {
               ((MainActivity) getContext()).openRadar();
            }
            break;
         case R.id.ll_weather_widgets:
            closeDrawer();
            startActivity(new Intent(getContext(), AppWidgetsGuideActivity.class));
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
      new MaterialDialog.Builder(getContext()).content(R.string.lbl_enable_auto_start_content)
            .positiveText(R.string.lbl_ok_got_it).build().show();
   }

   /**
    * Called by the host with the id of the fragment's container. It stores the static drawer
    * references and adds a toggle that refreshes the options menu on open and close. The isAdded
    * guards skip that work once the fragment is detached and getActivity would return null.
    */
   public void setupDrawer(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
      drawerView = getActivity().findViewById(fragmentId);
      NavigationDrawerFragment.drawerLayout = drawerLayout;
      drawerToggle = new ActionBarDrawerToggle(getActivity(),
            drawerLayout, toolbar,
            R.string.navigation_drawer_open,
            R.string.navigation_drawer_close) {
         @Override
         public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
            if (!NavigationDrawerFragment.this.isAdded()) return;
            NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();
         }

         @Override
         public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            if (!NavigationDrawerFragment.this.isAdded()) return;
            if (!navLearned) {
               navLearned = true;
               // Persisted only once. The key matches the one read in onCreate.
               PreferenceManager.getDefaultSharedPreferences(NavigationDrawerFragment.this.getActivity()).edit().putBoolean("navigation_drawer_learned", true).apply();
            }
            NavigationDrawerFragment.this.getActivity().supportInvalidateOptionsMenu();

         }
      };

      drawerLayout.addDrawerListener(drawerToggle);

      // Run drawer setup right after returning to the main thread.
      NavigationDrawerFragment.this.drawerLayout.post(new Runnable() {
         @Override
         public void run() {
            // Turns off the toggle's own drawer indicator in the toolbar. syncState then matches
            // the toggle to the drawer's current open or closed state.
            drawerToggle.setDrawerIndicatorEnabled(false);
            drawerToggle.syncState();
         }
      });
   }

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      try {
         // Rethrows a failed cast as a ClassCastException that names the interface the host
         // activity must implement.
         callbacks = (NavigationDrawerCallbacks) activity;
      } catch (ClassCastException e) {
         throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
      }
   }

   @Override
   public void onDetach() {
      super.onDetach();
      callbacks = null;
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      // The drawer toggle gets the first chance to consume the item. Otherwise the item goes to
      // the default handling.
      return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
   }

   /**
    * Records the position, closes the drawer when withDelay is true, and forwards the position to
    * the host when callbacks is attached.
    */
   public void selectItem(int position, boolean withDelay) {
      selectedPosition = position;
      if (drawerLayout != null && withDelay)
         drawerLayout.closeDrawer(drawerView);
      if (callbacks != null)
         callbacks.onNavigationDrawerItemSelected(position);
   }

   @Override
   public void onLockStateChanged(boolean isLocked, String source) {
      // MainActivity calls this after onCreateView registers the fragment. The flag keeps the lock
      // toggle's handler from saving or starting anything for this update.
      suppressListeners = true;
      lockScreenToggle.setChecked(isLocked);
      suppressListeners = false;
      lastSettingSource = source;
   }

   @Override
   public void onStart() {
      super.onStart();
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      // Releases the ButterKnife bindings and clears the bound fields, so code that uses them
      // after this point has to check for null.
      unbinder.unbind();
   }

   @OnClick(R.id.ll_auto_start_manager)
   public void onViewClicked() {
      // Throws if the fragment is no longer attached, because requireNonNull fails on a null
      // context. The host must be a MainActivity.
      AutoStartHelper.openAutoStartSettings(getContext(), ((MainActivity) Objects.requireNonNull(getContext())).autoStartDialogListener);
   }

   public interface NavigationDrawerCallbacks {
      /**
       * Implemented by the host activity, which receives the selected drawer position from
       * selectItem.
       */
      void onNavigationDrawerItemSelected(int position);
   }

   public void setLockStateListener(LockStateListener settingsListener) {
      // Must be called before the user changes the lock screen toggle, since its handler calls the
      // listener unconditionally.
      this.settingsListener = settingsListener;
   }

   // broadcast receiver to receive settings change
   private BroadcastReceiver settingsReceiver = new BroadcastReceiver() {

      // Registered in onCreate for the ".weather.unlock" action. It re-reads the lock screen and
      // daily values. The daily setChecked is not suppressed, so if the value changes,
      // onDailyAlarmToggled runs and reschedules or cancels the daily notification.
      @Override
      public void onReceive(Context context, Intent intent) {
         // update the side menu to correct values
         suppressListeners = true;
         lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
         // Cleared here too, since setChecked fires nothing when the toggle already shows the value.
         suppressListeners = false;
         dailyAlarmToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
      }
   };
}
