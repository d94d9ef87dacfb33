package com.valmelin.weather.free.models.weather;

/**
 * A weather alert for the place; time and expires are in seconds.
 */
public class Alert {
    private String title;
    private String description;
    private long time;
    private long expires;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getTime() {
        return time;
    }

    public long getExpires() {
        return expires;
    }
}
