/*
 * Decides when to start the lock-screen service around screen events by asking for voice-call
 * audio focus and reacting to how focus changes. onReceive stops the lock screen when the
 * preference is off; otherwise it stores the AudioManager in a field and registers a focus
 * listener that carries the action. Losing focus for good, losing it with ducking allowed, or
 * gaining it starts the service; a transient loss instead checks the phone mode shortly after and
 * stops the lock screen while ringing or in a call.
 */
package com.valmelin.weather.free.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;

import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.service.LockScreenService;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.utility.DebugLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class LockScreenReceiver extends BroadcastReceiver {

    /**
     * Set by onReceive and cleared by startLockService; requestAudioFocus relies on it being set.
     */
    private AudioManager audioManager;


    @Override
    public void onReceive(Context context, Intent intent) {

        if (!PreferenceHelper.isLockScreenEnable(context)) {
            WeatherUtils.stopLockScreen(context);
            return;
        }

        String action = intent.getAction();
        DebugLog.loge("action: " + action);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        requestAudioFocus(context.getApplicationContext(), action);
    }


    private void startLockService(Context context, String action) {
        if (context == null)
            return;

        try {
            DebugLog.loge("");
            Intent serviceIntent = new Intent(context, LockScreenService.class);
            // The service is started only when at least one address is saved, in the foreground
            // from Android 8.0 on, where background starts are forbidden.
            if (!ApplicationModules.getAddressList(context).isEmpty()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    context.startService(serviceIntent);
                } else {
                    context.startForegroundService(serviceIntent);
                }
            }

            // Focus is asked for again without a listener, then the field is cleared, so later
            // calls on this instance skip this step until onReceive runs again.
            if (audioManager != null) {
                audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
                audioManager = null;
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }


    /**
     * Must follow the field being set, as onReceive does just before; the listener keeps the given
     * context and action for the later callback.
     */
    public void requestAudioFocus(Context context, final String action) {
        AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = focusChange ->
                onAudioFocusChanged(context, action, focusChange);

        audioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void onAudioFocusChanged(Context context, String action, int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            startLockService(context, action);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Check the audio mode shortly after the transient loss
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(() -> handleAudioMode(context), 100, TimeUnit.MILLISECONDS);
            // The scheduled check still runs after shutdown; then the thread ends.
            executor.shutdown();
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            DebugLog.loge("onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
            startLockService(context, action);
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            startLockService(context, action);
        }
    }

    private void handleAudioMode(Context context) {
        // Looked up here, since startLockService may have cleared the field by now.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        DebugLog.loge("onAudioFocusChange defer mode = " + audioManager.getMode());
        // MODE_RINGTONE and MODE_IN_CALL stop the lock screen; every other mode leaves it as it
        // is.
        switch (audioManager.getMode()) {
            case AudioManager.MODE_RINGTONE:
            case AudioManager.MODE_IN_CALL:
                WeatherUtils.stopLockScreen(context);
                break;
            default:
        }
    }
}
