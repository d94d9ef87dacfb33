package com.valmelin.weather.free.models.weather;

/**
 * One day of the forecast: time in seconds (the day's start), max and min in °F, the moon phase
 * 0..1 as text (0 new, 0.5 full).
 */
public class DataDay {
    private long time;
    private String summary;
    private String icon;
    private double temperatureMax;
    private double temperatureMin;
    private String moonPhase;
    private String precipProbability;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public String getMoonPhase() {
        return moonPhase;
    }

    /** The day's chance of rain, 0..1 as text. */
    public String getPrecipProbability() {
        return precipProbability;
    }
}
