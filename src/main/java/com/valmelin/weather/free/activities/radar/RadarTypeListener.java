/*
 * Callback through which a chosen overlay RadarType reaches its listener.
 */
package com.valmelin.weather.free.activities.radar;

import com.valmelin.weather.free.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeChanged(RadarType type);
}
