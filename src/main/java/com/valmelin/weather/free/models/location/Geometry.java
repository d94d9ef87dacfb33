/*
 * Wraps a place's Location, so an Address reaches its coordinates through this nested pair.
 */
package com.valmelin.weather.free.models.location;

public class Geometry {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
