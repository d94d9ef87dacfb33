/*
 * The ongoing notification is drawn by OngoingNotificationService and kept alive two ways: an
 * android-job job, and an inexact RTC alarm every fifteen minutes to AlarmOngoingNotification.
 * Each daily hour (6, 12, 18) gets its own tagged job and a daily RTC_WAKEUP alarm to AlarmService
 * carrying that hour. The cancel methods rebuild the same PendingIntents, with the same component
 * and request code, so that AlarmManager.cancel matches the ones that were scheduled.
 */
package com.valmelin.weather.free.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.evernote.android.job.JobManager;
import com.valmelin.weather.free.job.DailyNotificationJob;
import com.valmelin.weather.free.job.OngoingNotificationJob;
import com.valmelin.weather.free.receiver.AlarmOngoingNotification;
import com.valmelin.weather.free.service.AlarmService;
import com.valmelin.weather.free.service.OngoingNotificationService;

import java.util.Calendar;

/**
 * Switches the ongoing notification (id 1122) and the daily notifications on and off: each is
 * kept by android-job jobs and by alarms.
 */
public class NotificationHelper {

    /**
     * Paired by index with DAILY_HOURS: the loops walk DAILY_TAGS.length and read DAILY_HOURS[i],
     * so both arrays need the same length.
     */
    private static final String[] DAILY_TAGS = {"DailyNotificationJob_1", "DailyNotificationJob_2", "DailyNotificationJob_3"};
    private static final int[] DAILY_HOURS = {6, 12, 18};
    private static final long ONGOING_INTERVAL = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    public static void showOngoingNotification(Context context) {
        OngoingNotificationService.start(context, new Intent());
        scheduleOngoingNotification(context);
    }

    /** The job and a repeating alarm to AlarmOngoingNotification, whose first run is now. */
    public static void scheduleOngoingNotification(Context context) {
        OngoingNotificationJob.scheduleJob();
        // RTC alarms do not wake a sleeping device, and the inexact repeat lets the system batch
        // them.
        alarmManager(context).setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                ONGOING_INTERVAL, ongoingAlarm(context));
    }

    public static void cancelOngoingNotification(Context context) {
        OngoingNotificationJob.cancelJob();
        alarmManager(context).cancel(ongoingAlarm(context));
        // Besides stopping both schedulers, this removes the notification already on screen.
        NotificationManagerCompat.from(context).cancel(1122);
    }

    /** Redraws the ongoing notification; the service cancels it when the setting is off. */
    public static void updateNotification(Context context) {
        OngoingNotificationService.start(context, new Intent());
    }

    public static void scheduleDailyNotification(Context context) {
        AlarmManager alarmManager = alarmManager(context);
        for (int i = 0; i < DAILY_TAGS.length; i++) {
            DailyNotificationJob.scheduleJob(DAILY_TAGS[i], DAILY_HOURS[i]);
            Calendar next = Calendar.getInstance();
            next.set(Calendar.HOUR_OF_DAY, DAILY_HOURS[i]);
            next.set(Calendar.MINUTE, 0);
            next.set(Calendar.SECOND, 0);
            // Example: at 14:30 the 6:00 and 12:00 times have passed, so they first fire tomorrow,
            // while 18:00 fires today.
            if (next.getTimeInMillis() < System.currentTimeMillis()) {
                next.add(Calendar.DAY_OF_MONTH, 1);
            }
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY, dailyAlarm(context, DAILY_HOURS[i]));
        }
    }

    public static void cancelDailyNotification(Context context) {
        for (int i = 0; i < DAILY_TAGS.length; i++) {
            JobManager.instance().cancelAllForTag(DAILY_TAGS[i]);
            alarmManager(context).cancel(dailyAlarm(context, DAILY_HOURS[i]));
        }
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent ongoingAlarm(Context context) {
        Intent intent = new Intent(context, AlarmOngoingNotification.class);
        // Request code 1122 and an identical intent return the same PendingIntent here and in
        // cancel.
        return PendingIntent.getBroadcast(context, 1122, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static PendingIntent dailyAlarm(Context context, int hour) {
        Intent intent = new Intent(context, AlarmService.class).putExtra("HOUR_OF_DAY", hour);
        // Extras do not tell PendingIntents apart, so the hour serves as the request code to keep
        // the three alarms distinct.
        return PendingIntent.getService(context, hour, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
