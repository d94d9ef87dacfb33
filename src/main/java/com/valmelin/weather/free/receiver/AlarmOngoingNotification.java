/*
 * When its broadcast arrives, restarts the ongoing-notification service with an empty intent, but
 * only while the KEY_NOTIFICATION_ONGOING preference is true.
 */
package com.valmelin.weather.free.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.service.OngoingNotificationService;
import com.utility.DebugLog;

public class AlarmOngoingNotification extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            DebugLog.loge("");
            if (PreferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", context))
                OngoingNotificationService.start(context, new Intent());
        } catch (Exception e) {
            // Failures, including from starting the service, are logged and never reach the
            // broadcaster.
            DebugLog.loge(e);
        }
    }
}
