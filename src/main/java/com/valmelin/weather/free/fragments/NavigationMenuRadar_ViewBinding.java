/*
 * Binds NavigationMenuRadar's auto-start manager row and its layout from a root view, and routes
 * taps on the row to the fragment's onViewClicked. The constructor fills the fragment's fields and
 * keeps the row so that unbind can later clear those fields and remove the listener.
 */
package com.valmelin.weather.free.fragments;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valmelin.weather.free.R;

public class NavigationMenuRadar_ViewBinding implements Unbinder {
    private NavigationMenuRadar target;
    /**
     * Kept only so that unbind can remove the click listener set on it.
     */
    private View autoStartManagerView;

    public NavigationMenuRadar_ViewBinding(final NavigationMenuRadar me, View view) {
        this.target = me;
        View autoStartManager = Utils.findRequiredView(view, R.id.ll_auto_start_manager, "field 'llAutoStartManager' and method 'onViewClicked'");
        me.llAutoStartManager = Utils.castView(autoStartManager, R.id.ll_auto_start_manager, "field 'llAutoStartManager'", LinearLayout.class);
        this.autoStartManagerView = autoStartManager;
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
        NavigationMenuRadar navigationMenuRadar = this.target;
        // target is null after the first unbind, so a second call throws; each binding unbinds
        // once.
        if (navigationMenuRadar == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;
        navigationMenuRadar.llAutoStartManager = null;
        navigationMenuRadar.rlAutoStartManager = null;
        // The anonymous listener holds the fragment through me, so detaching it drops that
        // reference.
        this.autoStartManagerView.setOnClickListener(null);
        this.autoStartManagerView = null;
    }
}
