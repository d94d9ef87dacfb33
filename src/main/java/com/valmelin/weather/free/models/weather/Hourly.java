/*
 * The forecast's hours as a list of Currently entries, one per hour.
 */
package com.valmelin.weather.free.models.weather;

import java.util.List;

public class Hourly {
    private List<Currently> data;

    public List<Currently> getData() {
        return data;
    }
}
