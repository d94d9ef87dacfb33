/*
 * The forecast's days, one DataDay each; the news card reads index 0.
 */
package com.valmelin.weather.free.models.weather;

import java.util.List;

public class Daily {
    private List<DataDay> data;

    public List<DataDay> getData() {
        return data;
    }
}
