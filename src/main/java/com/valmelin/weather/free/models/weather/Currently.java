package com.valmelin.weather.free.models.weather;

/**
 * The conditions at one time (now, or one hour of the hourly list): temperature in °F, humidity
 * 0..1, wind speed in mph, precipitation probability 0..1 as text, time in seconds.
 */
public class Currently {
    private long time;
    private String summary;
    private String icon;
    private double temperature;
    private double humidity;
    private double uvIndex;
    private double windSpeed;
    private String precipType;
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

    public double getTemperature() {
        return temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getUvIndex() {
        return uvIndex;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public String getPrecipType() {
        return precipType;
    }

    public String getPrecipProbability() {
        return precipProbability;
    }
}
