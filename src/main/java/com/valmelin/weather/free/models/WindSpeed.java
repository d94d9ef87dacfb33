package com.valmelin.weather.free.models;

/**
 * Wind speed units; the stored WIND_SPEED_UNIT is one of these names, and any other means mph.
 */
public enum WindSpeed {
    Mph, Kmh, Ms, Knot, Fts
}
