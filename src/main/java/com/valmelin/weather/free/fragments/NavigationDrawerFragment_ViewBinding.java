/*
 * Binds a NavigationDrawerFragment's auto-start-manager views from a root view: the constructor
 * looks up both layouts, stores them on the fragment and sends debounced clicks on the linear
 * layout to onViewClicked. unbind undoes this once; it clears the fragment's fields and removes
 * the click listener.
 */
package com.valmelin.weather.free.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valmelin.weather.free.R;

public class NavigationDrawerFragment_ViewBinding implements Unbinder {
    private NavigationDrawerFragment target;
    /**
     * Kept so unbind can detach the listener from the same view.
     */
    private View autoStartManagerView;

    public NavigationDrawerFragment_ViewBinding(final NavigationDrawerFragment me, View view) {
        this.target = me;
        // Fails if the id is absent from the view tree; the description string names the field and
        // method in that error.
        View autoStartManager = Utils.findRequiredView(view, R.id.ll_auto_start_manager, "field 'llAutoStartManager' and method 'onViewClicked'");
        me.llAutoStartManager = Utils.castView(autoStartManager, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
        this.autoStartManagerView = autoStartManager;
        // Debouncing drops rapid repeat clicks so one tap runs onViewClicked once.
        autoStartManager.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                me.onViewClicked();
            }
        });
        me.rlAutoStartManager = Utils.findRequiredViewAsType(view, R.id.rl_auto_start_manager, "field 'rlAutoStartManager'", RelativeLayout.class);
    }

    @Override
    public void unbind() {
        NavigationDrawerFragment navigationDrawerFragment = this.target;
        // A second unbind finds target null and fails here.
        if (navigationDrawerFragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Cleared before the fields so any later call trips the guard above.
        this.target = null;
        navigationDrawerFragment.llAutoStartManager = null;
        navigationDrawerFragment.rlAutoStartManager = null;
        this.autoStartManagerView.setOnClickListener(null);
        this.autoStartManagerView = null;
    }
}
