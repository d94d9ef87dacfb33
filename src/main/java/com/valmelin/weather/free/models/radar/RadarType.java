package com.valmelin.weather.free.models.radar;

/**
 * A radar overlay: the title shown in the menu and the overlay type saved in the preferences.
 */
public class RadarType {
    public String title;
    public String type;

    public RadarType(String title, String type) {
        this.title = title;
        this.type = type;
    }
}
