package com.valmelin.weather.free.models;

/**
 * A well-known city from the Famous_Cities asset. search_name is the normalized name that the
 * local search matches against.
 */
public class FamousCity {
    public String address_name;
    public String search_name;
    public double latitude;
    public double longitude;
}
