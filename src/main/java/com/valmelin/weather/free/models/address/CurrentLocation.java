package com.valmelin.weather.free.models.address;

import java.util.ArrayList;

/**
 * The answer of the reverse-geocoding service.
 */
public class CurrentLocation {
    private ArrayList<AddressLocation> results = new ArrayList<>();

    public ArrayList<AddressLocation> getResults() {
        return results;
    }
}
