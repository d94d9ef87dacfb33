package com.valmelin.weather.free.utils.radar;

import android.content.Context;
import android.webkit.WebView;

import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.PreferenceHelper;

/**
 * The radar page's overlay layers: their titles, the layer names the page knows, and the scripts
 * that switch the page's layer.
 */
public class RadarHelper {

    public enum OverlayType {
        TEMPERATURE("temp", R.string.lbl_radar_temperature),
        WIND("wind", R.string.lbl_radar_wind),
        CLOUDS("clouds", R.string.lbl_radar_clouds),
        WAVES("waves", R.string.lbl_radar_waves),
        PRESSURE("pressure", R.string.lbl_radar_pressure),
        RAIN_SNOW("rain", R.string.lbl_radar_rain_snow);

        public final String overlay;
        public final int titleRes;

        OverlayType(String overlay, int titleRes) {
            this.overlay = overlay;
            this.titleRes = titleRes;
        }
    }

    public static final String DEFAULT_TYPE = OverlayType.TEMPERATURE.toString();

    public static String getTitle(Context context, String type) {
        return context.getString(find(type).titleRes);
    }

    /** The page's layer name for a saved type, e.g. "WIND" gives "wind". */
    public static String getOverlay(String type) {
        return find(type).overlay;
    }

    /** Saves the chosen type and switches the page to its layer. */
    public static void showOverlay(Context context, WebView webView, String type) {
        PreferenceHelper.saveStringSPR(PreferenceHelper.KEY_RADAR_TYPE, type, context);
        reloadOverlay(context, webView, type);
    }

    /** Switches the page to the type's layer without saving it. */
    public static void reloadOverlay(Context context, WebView webView, String type) {
        if (webView != null) {
            webView.loadUrl("javascript:W.layers.set('" + getOverlay(type) + "')");
        }
    }

    private static OverlayType find(String type) {
        for (OverlayType overlayType : OverlayType.values()) {
            if (overlayType.toString().equalsIgnoreCase(type)) {
                return overlayType;
            }
        }
        return OverlayType.valueOf(DEFAULT_TYPE);
    }
}
