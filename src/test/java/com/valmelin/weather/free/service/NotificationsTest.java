/*
 * Tests the ongoing notification (id 1122), the daily notification (id 1100) and the jobs and
 * alarms that drive them, under Robolectric. Each test stores addresses and cached weather through
 * saveAddress, then calls a service, receiver or NotificationHelper directly and inspects the
 * shadow NotificationManager, AlarmManager, JobScheduler or JobManager. Some tests move the
 * default time zone so the services see the first minutes of an hour, and restoreZone puts both
 * the java.util and Joda defaults back after every test. Tests that need fresh weather start a
 * StubServer and stop it in a finally block.
 */
package com.valmelin.weather.free.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.support.v4.app.JobIntentService;

import com.evernote.android.job.JobManager;
import com.utility.SharedPreference;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.StubServer;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.Preference;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.job.DailyJobCreator;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.location.Geometry;
import com.valmelin.weather.free.models.location.Location;
import com.valmelin.weather.free.models.weather.Currently;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.receiver.BootUpReceiver;
import com.valmelin.weather.free.receiver.ClockReceiver;
import com.valmelin.weather.free.utils.NotificationHelper;
import com.valmelin.weather.free.utils.WeatherUtils;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    /**
     * Tags under which JobManager holds the ongoing refresh job and the three daily jobs; jobCount
     * and the job creator test look them up by these exact strings.
     */
    private static final String ONGOING_TAG = "job_ongoing_notification_tag";
    private static final String[] DAILY_TAGS = {"DailyNotificationJob_1", "DailyNotificationJob_2", "DailyNotificationJob_3"};

    /**
     * JUnit builds a new instance for each test, so these fields are read again every time; zone
     * is captured before that test changes any default.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        // hourAtMinuteTwo changes both the java.util and the Joda default zones, so both are reset
        // here, or later tests would run on a shifted clock.
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
    }

    /**
     * Stores an address and its cached weather, with the temperature in Fahrenheit, under the key
     * getAddressId gives. updatedTime sets freshness: tests pass the current time for weather the
     * service uses as it is, and 0 for weather it must fetch again.
     */
    private Address saveAddress(String name, double fahrenheit, long updatedTime) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(48.85, 2.35)));
        Preference.saveAddress(app, address);
        WeatherEntity weather = WeatherUtils.parseWeatherEntity("{\"currently\":{\"temperature\":" + fahrenheit
                + ",\"summary\":\"Clear\",\"icon\":\"clear-day\"}}");
        weather.setUpdatedTime(updatedTime);
        ApplicationModules.getInstance().saveWeatherData(app, ApplicationModules.getAddressId(address), weather);
        return address;
    }

    private String shownText(int viewId) {
        // Reads the ongoing notification by applying its custom content view to a throwaway
        // FrameLayout; this throws if nothing with id 1122 is posted.
        Notification notification = shadowOf(notificationManager).getNotification(1122);
        View view = notification.contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(viewId)).getText().toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private int jobCount(String tag) {
        // The scheduling tests expect exactly one request per tag, so scheduling the same job
        // twice would show up here as 2.
        return JobManager.instance().getAllJobRequestsForTag(tag).size();
    }

    @Test
    public void ongoingNotificationShowsFirstAddressInChosenUnit() {
        // Paris is saved before Oslo and is the address expected in the notification; 68°F gives
        // (68 − 32) × 5 / 9 = 20°C.
        saveAddress("Paris", 68, System.currentTimeMillis());
        saveAddress("Oslo", 32, System.currentTimeMillis());
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        OngoingNotificationService service = Robolectric.setupService(OngoingNotificationService.class);

        service.loadWeather();
        assertEquals("Paris", shownText(R.id.tv_address_name));
        assertEquals("20°C (Clear)", shownText(R.id.tv_temperature));

        // Here the Fahrenheit setting is stored as the string "true", and the same stored 68 is
        // then shown without conversion.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        service.loadWeather();
        assertEquals("68°F (Clear)", shownText(R.id.tv_temperature));
    }

    @Test
    public void ongoingNotificationFetchesStaleWeatherAndSavesIt() throws Exception {
        // An update time of 0 marks the cached weather as stale, so loadWeather fetches it from
        // the StubServer.
        Address paris = saveAddress("Paris", 68, 0L);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        StubServer server = StubServer.start();
        try {
            Robolectric.setupService(OngoingNotificationService.class).loadWeather();
            String key = ApplicationModules.getAddressId(paris);
            // The fetch finishes asynchronously; the wait ends once the saved weather has a
            // non-zero update time, and the expected text is then built from the values the server
            // returned.
            StubServer.idleUntil(() -> ApplicationModules.getInstance().getWeatherData(app, key).getUpdatedTime() > 0);
            Currently now = ApplicationModules.getInstance().getWeatherData(app, key).getCurrently();
            assertEquals(Math.round(WeatherUtils.fahrenheitToCelsius(now.getTemperature())) + "°C (" + now.getSummary() + ")",
                    shownText(R.id.tv_temperature));
        } finally {
            server.stop();
        }
    }

    @Test
    public void negativeTemperaturesUseTheirIconLevelRange() {
        // −4°F is −20°C; the test pins the icon level the service picks for this negative value in
        // each unit, 80 in Celsius and 144 in Fahrenheit.
        saveAddress("Oslo", -4, System.currentTimeMillis());
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        OngoingNotificationService service = Robolectric.setupService(OngoingNotificationService.class);

        service.loadWeather();
        assertEquals(80, shadowOf(notificationManager).getNotification(1122).iconLevel);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        service.loadWeather();
        assertEquals(144, shadowOf(notificationManager).getNotification(1122).iconLevel);
    }

    @Test
    public void ongoingNotificationIsCancelledWithoutAddressOrWhenOff() {
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        // A placeholder with id 1122 is posted first, so the assertion proves that loadWeather
        // removes a notification rather than just not posting one. This runs once with the setting
        // on but no address, and once with an address but the setting off.
        notificationManager.notify(1122, new Notification());
        Robolectric.setupService(OngoingNotificationService.class).loadWeather();
        assertNull(shadowOf(notificationManager).getNotification(1122));

        saveAddress("Paris", 68, System.currentTimeMillis());
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, app);
        notificationManager.notify(1122, new Notification());
        Robolectric.setupService(OngoingNotificationService.class).loadWeather();
        assertNull(shadowOf(notificationManager).getNotification(1122));
    }

    @Test
    public void refreshButtonAndMinuteTickRunTheServiceAgain() throws Exception {
        // JobIntentService keeps the JobScheduler of the first test's application in a static map.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A refresh broadcast to ClockReceiver enqueues OngoingNotificationService work under job
        // id 121.
        new ClockReceiver().onReceive(app, new Intent("REFRESH_ONGOING_NOTIFICATION"));
        JobInfo job = scheduler.getPendingJob(121);
        assertEquals(OngoingNotificationService.class.getName(), job.getService().getClassName());

        // The job is cancelled so that any pending job 121 found afterwards can only come from the
        // time tick broadcast.
        scheduler.cancel(121);
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The broadcast is delivered on the main looper, but the job may be enqueued after that,
        // so the loop polls up to 500 times at 10 ms, about five seconds.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 500 && scheduler.getPendingJob(121) == null; i++) Thread.sleep(10);
        assertNotNull(scheduler.getPendingJob(121));
    }

    /** Sets a zone where the clock now shows minute 2 of the hour, and returns that hour. */
    private static int hourAtMinuteTwo() {
        // Worked example: at 10:50 UTC the offset is (62 − 50) % 60 = 12 minutes, so the zone is
        // GMT+00:12, local time is 11:02 and 11 is returned; at minute 2 the offset is 0. The Joda
        // default is set to the same zone so both clock APIs agree.
        int minute = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MINUTE);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+00:%02d", (62 - minute) % 60)));
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(TimeZone.getDefault()));
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    @Test
    public void dailyNotificationPostsOnceInTheFirstMinutesOfItsHour() {
        int hour = hourAtMinuteTwo();
        saveAddress("Paris", 68, System.currentTimeMillis());

        DailyNotificationService daily = Robolectric.setupService(DailyNotificationService.class);
        AlarmService alarm = Robolectric.setupService(AlarmService.class);
        // Three calls per run: the next hour posts nothing, the current hour posts one
        // notification, and the current hour again posts nothing because the first post set the
        // daily flag.
        int[] hours = {(hour + 1) % 24, hour, hour};
        for (int run = 0; run < 2; run++) {
            // The flag is cleared at the start of each run so the AlarmService run can post again
            // after the DailyNotificationService run.
            SharedPreference.setString(app, "com.valmelin.weather.free.DAILY_NOTIFICATION_FLAG", "");
            for (int i = 0; i < hours.length; i++) {
                Intent intent = new Intent().putExtra("HOUR_OF_DAY", hours[i]);
                if (run == 0) daily.onHandleWork(intent);
                else alarm.onHandleIntent(intent);
                List<Notification> posted = shadowOf(notificationManager).getAllNotifications();
                assertEquals(i == 1 ? 1 : 0, posted.size());
                if (i == 1) {
                    assertEquals("Paris", shadowOf(posted.get(0)).getContentTitle());
                    assertEquals("20°C (Clear)", shadowOf(posted.get(0)).getContentText());
                }
                // Notifications are cleared after every call so each count covers only that call.
                notificationManager.cancelAll();
            }
        }
    }

    /** No stored weather: the daily work, in both forms, returns only once the fetched weather is saved and shown. */
    @Test
    public void dailyNotificationWorkWaitsForTheFetch() throws Exception {
        int hour = hourAtMinuteTwo();
        String key = ApplicationModules.getAddressId(saveAddress("Paris", 68, 0L));
        StubServer server = StubServer.start();
        try {
            DailyNotificationService daily = Robolectric.setupService(DailyNotificationService.class);
            AlarmService alarm = Robolectric.setupService(AlarmService.class);
            for (int run = 0; run < 2; run++) {
                // Replacing the weather cache with an empty object leaves no stored weather for
                // Paris, so the work has to fetch it.
                SharedPreference.setString(app, "com.valmelin.weather.freeWEATHER_DATA", "{}");
                SharedPreference.setString(app, "com.valmelin.weather.free.DAILY_NOTIFICATION_FLAG", "");
                Intent intent = new Intent().putExtra("HOUR_OF_DAY", hour);
                Runnable work = run == 0 ? () -> daily.onHandleWork(intent) : () -> alarm.onHandleIntent(intent);
                WeatherEntity[] savedWhenDone = new WeatherEntity[1];
                // The work runs on its own thread and the stored weather is read the moment it
                // returns; if the work returned before saving, savedWhenDone would hold no fetched
                // data and the check below would fail.
                Thread worker = new Thread(() -> {
                    work.run();
                    savedWhenDone[0] = ApplicationModules.getInstance().getWeatherData(app, key);
                });
                worker.start();
                // The main thread waits in StubServer.idleUntil, with the end of the worker thread
                // as the stop condition.
                StubServer.idleUntil(() -> !worker.isAlive());
                Currently now = savedWhenDone[0].getCurrently();
                // The daily notification must show the same weather that was already saved when
                // the work returned.
                assertEquals(Math.round(WeatherUtils.fahrenheitToCelsius(now.getTemperature())) + "°C (" + now.getSummary() + ")",
                        shadowOf(shadowOf(notificationManager).getNotification(1100)).getContentText());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void helperSchedulesAndCancelsJobsAndAlarms() {
        // Both scheduling calls run with no settings changed; the checks cover what they register
        // with JobManager and AlarmManager.
        NotificationHelper.showOngoingNotification(app);
        NotificationHelper.scheduleDailyNotification(app);
        assertEquals(1, jobCount(ONGOING_TAG));
        List<String> targets = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // Each alarm is reduced to its target's short class name plus its HOUR_OF_DAY extra,
            // which is 0 when absent, for example ".service.AlarmService6".
            targets.add(intent.getComponent().getShortClassName() + intent.getIntExtra("HOUR_OF_DAY", 0));
        }
        assertTrue(targets.contains(".receiver.AlarmOngoingNotification0"));
        // The three daily jobs pair with alarms at hours 6, 12 and 18, from 6 + 6 × i.
        for (int i = 0; i < 3; i++) {
            assertEquals(1, jobCount(DAILY_TAGS[i]));
            assertTrue(targets.contains(".service.AlarmService" + (6 + 6 * i)));
        }
        // Four alarms in all: the ongoing one plus the three daily ones.
        assertEquals(4, targets.size());

        // A notification with id 1122 is posted so that cancelling the ongoing notification has
        // something to remove.
        notificationManager.notify(1122, new Notification());
        NotificationHelper.cancelOngoingNotification(app);
        NotificationHelper.cancelDailyNotification(app);
        assertNull(shadowOf(notificationManager).getNotification(1122));
        assertEquals(0, jobCount(ONGOING_TAG) + jobCount(DAILY_TAGS[0]) + jobCount(DAILY_TAGS[1]) + jobCount(DAILY_TAGS[2]));
        assertEquals(0, alarms().getScheduledAlarms().size());
    }

    @Test
    public void jobCreatorGivesAJobForEachTag() {
        DailyJobCreator creator = new DailyJobCreator();
        // Each of the three daily tags and the ongoing tag yields a job; the unknown tag yields
        // null.
        for (String tag : DAILY_TAGS) assertNotNull(creator.create(tag));
        assertNotNull(creator.create(ONGOING_TAG));
        assertNull(creator.create("other"));
    }

    @Test
    public void bootReschedulesWhatIsOn() {
        // The ongoing setting is saved as a boolean and the daily one as the string "true". The
        // boot receiver reschedules both, giving the same one job per tag and four alarms as the
        // helper calls do.
        PreferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", app);
        new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, jobCount(ONGOING_TAG));
        for (String tag : DAILY_TAGS) assertEquals(1, jobCount(tag));
        assertEquals(4, alarms().getScheduledAlarms().size());
    }
}
