/*
 * Connects MainActivity's fields and click methods to views found under the given root, and undoes
 * this in unbind. The constructor looks up five views. It stores three of them in MainActivity's
 * fields and keeps its own references to the three clickable ones, so unbind can detach their
 * listeners. unbind may run only once; afterwards the target's bound fields are null.
 */
package com.valmelin.weather.free;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds MainActivity's views and click handlers by resource id. The two numeric ids are the splash
 * (0x7f090179) and loading (0x7f090198) overlays, whose empty click handler swallows taps.
 */
public class MainActivity_ViewBinding implements Unbinder {
    /**
     * Cleared by unbind; a null value marks this binding as already released.
     */
    private MainActivity target;

    private View warningView;
    private View splashView;
    private View loadingView;

    public MainActivity_ViewBinding(MainActivity target, View source) {
        this.target = target;

        View view;
        // findRequiredViewAsType throws if the id is missing under source or the view has another
        // type; the quoted text names the field in that error.
        target.mProgressLoading = Utils.findRequiredViewAsType(source, R.id.progress_loading, "field 'mProgressLoading'", FrameLayout.class);
        target.ivDarkBackground = Utils.findRequiredViewAsType(source, R.id.iv_dark_background, "field 'ivDarkBackground'", ImageView.class);
        view = Utils.findRequiredView(source, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager' and method 'showDialogAutoStartManager'");
        target.ivWarningAutoStartManager = Utils.castView(view, R.id.iv_warning_auto_start_manager, "field 'ivWarningAutoStartManager'", AppCompatImageView.class);
        warningView = view;
        // This listener ignores clicks until a reset posted to the main thread has run, so a quick
        // double tap calls the method once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.showDialogAutoStartManager();
            }
        });
        // Looked up only to attach the click handler; MainActivity keeps no field for this view.
        view = Utils.findRequiredView(source, 2131296633, "method 'fakeClick'");
        splashView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.fakeClick();
            }
        });
        view = Utils.findRequiredView(source, 2131296664, "method 'fakeClick'");
        loadingView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.fakeClick();
            }
        });
    }

    @Override
    public void unbind() {
        MainActivity target = this.target;
        // A second unbind fails with an exception instead of clearing everything again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.mProgressLoading = null;
        target.ivDarkBackground = null;
        target.ivWarningAutoStartManager = null;

        // Removing the listeners stops these views from reaching the activity through their click
        // handlers.
        warningView.setOnClickListener(null);
        warningView = null;
        splashView.setOnClickListener(null);
        splashView = null;
        loadingView.setOnClickListener(null);
        loadingView = null;
    }
}
