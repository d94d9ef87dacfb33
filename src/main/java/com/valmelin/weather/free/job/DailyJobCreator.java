/*
 * Tells the job library which job to build for a tag: the three daily notification tags share
 * DailyNotificationJob, the ongoing tag gives OngoingNotificationJob, and any other tag gets null.
 */
package com.valmelin.weather.free.job;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class DailyJobCreator implements JobCreator {

    @Override
    public Job create(String tag) {
        switch (tag) {
            case "DailyNotificationJob_1":
            case "DailyNotificationJob_2":
            case "DailyNotificationJob_3":
                return new DailyNotificationJob();

            case "job_ongoing_notification_tag":
                return new OngoingNotificationJob();
            default:
                return null;
        }
    }

}
