/*
 * Periodic job, every 15 minutes with 5 minutes of flex and a connected network required. It
 * starts OngoingNotificationService while the ongoing-notification setting is on and reports
 * FAILURE otherwise. scheduleJob replaces any request under the same tag, cancelJob removes every
 * job with it, and that tag matches the one DailyJobCreator maps to this class.
 */
package com.valmelin.weather.free.job;

import android.content.Intent;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;
import com.valmelin.weather.free.service.OngoingNotificationService;
import com.valmelin.weather.free.utils.WeatherUtils;

import java.util.concurrent.TimeUnit;

public class OngoingNotificationJob extends Job {


    @Override
    protected Job.Result onRunJob(Job.Params params) {
        if (WeatherUtils.isOngoingNotificationEnabled(getContext())) {
            OngoingNotificationService.start(getContext(), new Intent());
            return Job.Result.SUCCESS;
        } else
            return Job.Result.FAILURE;
    }

    public static void scheduleJob() {
        new JobRequest.Builder("job_ongoing_notification_tag")
                .setPeriodic(TimeUnit.MINUTES.toMillis(15),
                        TimeUnit.MINUTES.toMillis(5))

                .setRequiredNetworkType(JobRequest.NetworkType.CONNECTED)
                .setUpdateCurrent(true)
                .build().schedule();
    }

    public static void cancelJob() {
        JobManager.instance().cancelAllForTag("job_ongoing_notification_tag");
    }

}
