/*
 * Holds the country, city and coordinates from the IP-location answer, exposed read-only through
 * getters; the class itself never assigns these fields.
 */
package com.valmelin.weather.free.models;

/**
 * The answer of the IP-location service.
 */
public class LocationNetwork {
    private String country;
    private String city;
    private double latitude;
    private double longitude;

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
