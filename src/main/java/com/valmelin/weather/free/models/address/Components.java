/*
 * One address part: its long name and the type labels classifying it.
 */
package com.valmelin.weather.free.models.address;

import java.util.ArrayList;

public class Components {
    public String long_name;
    public ArrayList<String> types;
}
