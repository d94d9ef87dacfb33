/*
 * Plays a raw-resource video in a VideoView, addressing it by an android.resource URI made from
 * the package name and the resource id. The id is remembered so that resume and switchVideo can
 * tell whether anything has started. prepare must come before play so that each loaded video is
 * looped and muted.
 */
package com.valmelin.weather.free.video;

import android.net.Uri;
import android.widget.VideoView;

/** Plays a weather kind's live background video (a raw resource), muted and looping. */
public class VideoBackgroundPlayer {

    private final VideoView videoView;
    private final String packageName;
    private int videoRes;

    public VideoBackgroundPlayer(VideoView videoView, String packageName) {
        this.videoView = videoView;
        this.packageName = packageName;
    }

    public void prepare() {
        videoView.setOnPreparedListener(mediaPlayer -> {
            mediaPlayer.setLooping(true);
            mediaPlayer.setVolume(0f, 0f);
        });
    }

    public void play(int videoRes) {
        // A resource id of 0 means no video, so the call leaves the view and the remembered id
        // untouched.
        if (videoRes == 0) return;
        this.videoRes = videoRes;
        videoView.setVideoURI(Uri.parse("android.resource://" + packageName + "/" + videoRes));
        videoView.start();
    }

    /** Plays another video, unless it is the one playing. */
    public void switchVideo(int videoRes) {
        // The same id is also restarted when the view has stopped, so a paused or ended video
        // plays again.
        if (videoRes != this.videoRes || !videoView.isPlaying()) play(videoRes);
    }

    public void pause() {
        videoView.pause();
    }

    public void resume() {
        // Nothing is started until play has stored a real id.
        if (videoRes != 0) videoView.start();
    }
}
