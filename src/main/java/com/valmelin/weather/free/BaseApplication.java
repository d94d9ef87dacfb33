package com.valmelin.weather.free;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.evernote.android.job.JobManager;
import com.valmelin.weather.free.job.DailyJobCreator;
import com.valmelin.weather.free.receiver.ClockReceiver;

/**
 * Creates the job manager with the app's job creator, registers the minute clock receiver and
 * tracks whether MainActivity is alive and visible.
 */
public class BaseApplication extends Application {

    public static boolean mainActivityAlive;
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        JobManager.create(this).addJobCreator(new DailyJobCreator());
        // ACTION_TIME_TICK reaches only receivers registered at runtime.
        registerReceiver(new ClockReceiver(), new IntentFilter(Intent.ACTION_TIME_TICK));
    }
}
