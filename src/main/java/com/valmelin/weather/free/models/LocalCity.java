package com.valmelin.weather.free.models;

/**
 * A city of the user's own country kept for the local search; search_name is normalized.
 */
public class LocalCity {
    public String address_name;
    public String search_name;
    public double latitude;
    public double longitude;
}
