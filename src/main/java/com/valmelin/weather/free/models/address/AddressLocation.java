/*
 * One reverse-geocoding result: a read-only formatted address plus the public list of its named
 * parts.
 */
package com.valmelin.weather.free.models.address;

import java.util.ArrayList;

public class AddressLocation {
    private String formatted_address;
    public ArrayList<Components> address_components;

    public String getFormatted_address() {
        return formatted_address;
    }
}
