/*
 * An immutable latitude and longitude pair, set once in the constructor and only read afterwards.
 */
package com.valmelin.weather.free.models.location;

public class Location {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
