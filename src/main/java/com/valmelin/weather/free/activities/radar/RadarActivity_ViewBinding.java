/*
 * Connects RadarActivity's layout views to its fields and click methods, matching its @BindView
 * and @OnClick annotations. The constructor finds each required id in source, casts it into the
 * target field and, for clickable ids, keeps the view and sets a DebouncingOnClickListener that
 * calls the matching activity method. unbind undoes this by clearing the target, nulling every
 * bound field and removing every listener. A second unbind throws.
 */
package com.valmelin.weather.free.activities.radar;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valmelin.weather.free.R;

public class RadarActivity_ViewBinding implements Unbinder {
    /**
     * Set in the constructor and nulled by unbind. unbind checks it to detect a repeated call.
     */
    private RadarActivity target;

    /**
     * Clickable views are kept only so that unbind can remove their listeners. Three of them have
     * no field in the activity.
     */
    private View addressView;
    private View dropMenuView;
    private View closeRadarView;
    private View reloadView;
    private View menuView;
    private View forecastView;
    private View previousView;
    private View nextView;

    public RadarActivity_ViewBinding(RadarActivity target, View source) {
        this.target = target;

        View view;
        // The description names the field and method for the error raised when the id is missing
        // from the layout.
        view = Utils.findRequiredView(source, R.id.tv_address_radar, "field 'tvAddressRadar' and method 'onOpenMyLocation'");
        target.tvAddressRadar = Utils.castView(view, R.id.tv_address_radar, "field 'tvAddressRadar'", TextView.class);
        addressView = view;
        // DebouncingOnClickListener filters rapid repeated clicks before calling the activity
        // method.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onOpenMyLocation();
            }
        });
        target.tvTypeRadar = Utils.findRequiredViewAsType(source, R.id.tv_type_radar, "field 'tvTypeRadar'", TextView.class);
        // The drop icon and the close icon both call the same toggle method.
        view = Utils.findRequiredView(source, R.id.iv_drop_menu, "field 'ivDropMenu' and method 'onShowMenuRadarOverlayType'");
        target.ivDropMenu = Utils.castView(view, R.id.iv_drop_menu, "field 'ivDropMenu'", ImageView.class);
        dropMenuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowMenuRadarOverlayType();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_close_radar, "field 'ivCloseRadar' and method 'onShowMenuRadarOverlayType'");
        target.ivCloseRadar = Utils.castView(view, R.id.iv_close_radar, "field 'ivCloseRadar'", ImageView.class);
        closeRadarView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowMenuRadarOverlayType();
            }
        });
        // Views without click methods are found and cast in one step and kept in no private field.
        target.webViewRadar = Utils.findRequiredViewAsType(source, R.id.web_view_radar, "field 'webViewRadar'", WebView.class);
        target.tvProgress = Utils.findRequiredViewAsType(source, R.id.tv_progress, "field 'tvProgress'", TextView.class);
        target.rlProgress = Utils.findRequiredViewAsType(source, R.id.rl_progress, "field 'rlProgress'", RelativeLayout.class);
        target.frDropMenuRadar = Utils.findRequiredViewAsType(source, R.id.fr_drop_menu_radar, "field 'frDropMenuRadar'", FrameLayout.class);
        target.llAdsRadar = Utils.findRequiredViewAsType(source, R.id.ll_ads_radar, "field 'llAdsRadar'", LinearLayout.class);
        target.drawerLayoutRadar = Utils.findRequiredViewAsType(source, R.id.drawer_layout_radar, "field 'drawerLayoutRadar'", DrawerLayout.class);
        view = Utils.findRequiredView(source, R.id.iv_previous_radar, "field 'ivPreviousRadar' and method 'onPreviousAddress'");
        target.ivPreviousRadar = Utils.castView(view, R.id.iv_previous_radar, "field 'ivPreviousRadar'", ImageView.class);
        previousView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onPreviousAddress();
            }
        });
        view = Utils.findRequiredView(source, R.id.iv_next_radar, "field 'ivNextRadar' and method 'onNextAddress'");
        target.ivNextRadar = Utils.castView(view, R.id.iv_next_radar, "field 'ivNextRadar'", ImageView.class);
        nextView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNextAddress();
            }
        });
        // The menu button, the forecast button and the reload button bind only a click method,
        // with no activity field.
        view = Utils.findRequiredView(source, R.id.btn_menu_radar, "method 'onMenuClicked'");
        menuView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onMenuClicked();
            }
        });
        view = Utils.findRequiredView(source, R.id.fab_weather_forecast, "method 'onShowWeatherForecast'");
        forecastView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onShowWeatherForecast();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_radar_reload, "method 'onReload'");
        reloadView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onReload();
            }
        });
    }

    @Override
    public void unbind() {
        // Reads the target into a local first, so the fields can be cleared after this.target is
        // nulled.
        RadarActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Nulled before anything else, so any later unbind call throws.
        this.target = null;

        target.tvAddressRadar = null;
        target.tvTypeRadar = null;
        target.ivDropMenu = null;
        target.ivCloseRadar = null;
        target.webViewRadar = null;
        target.tvProgress = null;
        target.rlProgress = null;
        target.frDropMenuRadar = null;
        target.llAdsRadar = null;
        target.drawerLayoutRadar = null;
        target.ivPreviousRadar = null;
        target.ivNextRadar = null;

        // Removing the listeners stops these views from holding the closures that call into the
        // activity.
        addressView.setOnClickListener(null);
        addressView = null;
        dropMenuView.setOnClickListener(null);
        dropMenuView = null;
        closeRadarView.setOnClickListener(null);
        closeRadarView = null;
        previousView.setOnClickListener(null);
        previousView = null;
        nextView.setOnClickListener(null);
        nextView = null;
        menuView.setOnClickListener(null);
        menuView = null;
        forecastView.setOnClickListener(null);
        forecastView = null;
        reloadView.setOnClickListener(null);
        reloadView = null;
    }
}
