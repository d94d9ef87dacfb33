package com.valmelin.weather.free.utils;

import com.valmelin.weather.free.R;

/**
 * The widget background for a weather icon name ("clear-day", "rain" ...); the default one for any
 * other name or "".
 */
public class WidgetBackgroundHelper {

    public static int getBackgroundResource(String icon) {
        if (icon == null) {
            return R.drawable.bg_widget_default;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.bg_widget_clear_day;
            case "clear-night":
                return R.drawable.bg_widget_clear_night;
            case "rain":
            case "sleet":
                return R.drawable.bg_widget_rain;
            case "snow":
                return R.drawable.bg_widget_snow;
            default:
                return R.drawable.bg_widget_default;
        }
    }
}
