package com.valmelin.weather.free.models.weather;

import java.util.List;

/**
 * One weather answer for a place: the current conditions, the next hours and days and any alerts,
 * with the place's time zone and UTC offset (in hours, as text). updatedTime is when it was fetched
 * (milliseconds); addressFormatted names the place it was saved for.
 */
public class WeatherEntity {
    private String timezone;
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    private List<Alert> alerts;
    private long updatedTime;
    private String addressFormatted;

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
