/*
 * Builds a vertical menu with one text row per RadarHelper.OverlayType, in the enum's declared
 * order. A tap on a row hands the listener a RadarType holding the row's title and the type's
 * toString value.
 */
package com.valmelin.weather.free.activities.radar.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valmelin.weather.free.R;
import com.valmelin.weather.free.activities.radar.RadarTypeListener;
import com.valmelin.weather.free.models.radar.RadarType;
import com.valmelin.weather.free.utils.radar.RadarHelper;

/**
 * The overlay menu of the radar screen: one row per overlay type; a tap hands the type to the
 * listener.
 */
public class RadarTypeMenuView extends LinearLayout {

    public RadarTypeMenuView(Context context, RadarTypeListener listener) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        for (RadarHelper.OverlayType overlayType : RadarHelper.OverlayType.values()) {
            // Inflated with this view as parent but not attached, so the row gets LinearLayout
            // layout params; addView attaches it below.
            TextView row = (TextView) inflater.inflate(R.layout.item_radar_type, this, false);
            RadarType radarType = new RadarType(context.getString(overlayType.titleRes), overlayType.toString());
            row.setText(radarType.title);
            // Each row captures its own RadarType, so the listener gets the type of the row that
            // was tapped.
            row.setOnClickListener(v -> listener.onRadarTypeChanged(radarType));
            addView(row);
        }
    }
}
