/*
 * One search hit: a place name and its coordinates, listed inside SearchAddress.
 */
package com.valmelin.weather.free.models.search;

public class SearchAddressEntity {
    public String address_name;
    public double latitude;
    public double longitude;
}
