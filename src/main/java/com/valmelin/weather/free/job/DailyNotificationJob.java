/*
 * Daily job that hands work to DailyNotificationService with the hour of day tied to its tag.
 * DailyNotificationJob_1, _2 and _3 give 6, 12 and 18, and any other tag keeps 6. It reports
 * SUCCESS once the work is enqueued.
 */
package com.valmelin.weather.free.job;

import android.content.Intent;

import com.evernote.android.job.DailyJob;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.valmelin.weather.free.service.DailyNotificationService;

import java.util.concurrent.TimeUnit;

public class DailyNotificationJob extends DailyJob {

    public static void scheduleJob(String tag, int hour) {
        JobRequest.Builder builder = new JobRequest.Builder(tag)
                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true);
        // The window starts hour hours after midnight and closes five minutes later, so hour 6
        // runs between 06:00 and 06:05 once a network is connected. setUpdateCurrent replaces an
        // earlier request with the same tag.
        long intervalMs = TimeUnit.HOURS.toMillis(hour);
        long flexMs = intervalMs + TimeUnit.MINUTES.toMillis(5);
        schedule(builder, intervalMs, flexMs);
    }

    @Override
    protected DailyJobResult onRunDailyJob(Job.Params params) {
        Intent intent = new Intent(getContext(), DailyNotificationService.class);
        int hour = 6;
        switch (params.getTag()) {
            case "DailyNotificationJob_1":
                hour = 6;
                break;
            case "DailyNotificationJob_2":
                hour = 12;
                break;
            case "DailyNotificationJob_3":
                hour = 18;
                break;
        }
        intent.putExtra("HOUR_OF_DAY", hour);
        DailyNotificationService.enqueueWork(getContext(), DailyNotificationService.class, 1100, intent);
        return DailyJobResult.SUCCESS;
    }
}
