package com.valmelin.weather.free.models.location;

/**
 * A saved place: its formatted address and coordinates, stored as JSON through Gson.
 * isCurrentAddress marks the current-location entry; an ad view is the advertisement card that
 * the address pager shows among the places.
 */
public class Address {
    private String formatted_address;
    private Geometry geometry;
    public boolean isCurrentAddress;
    private boolean isAdView;

    public Address() {
    }

    public Address(String title, boolean isAdView) {
        this.formatted_address = title;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isAdView() {
        return isAdView;
    }
}
