package com.valmelin.weather.free.models;

/**
 * A reverse-geocoded place kept by coordinates rounded to four decimals.
 */
public class GeoPlace {
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;
}
