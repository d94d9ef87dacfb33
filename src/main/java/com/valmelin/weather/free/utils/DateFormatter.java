package com.valmelin.weather.free.utils;

import android.content.Context;

import com.valmelin.weather.free.models.weather.WeatherEntity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Dates and times for the widgets and pages: in a place's time zone, or at a fixed offset from UTC.
 */
public class DateFormatter {

    /** Month and day of millis in the time zone (id), in the context's language: "December 17". */
    public static String formatDate(Context context, long millis, String timeZone) {
        Locale locale = context.getResources().getConfiguration().locale;
        SimpleDateFormat format = new SimpleDateFormat("MMMM dd", locale == null ? Locale.getDefault() : locale);
        if (timeZone != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZone));
        }
        return format.format(new Date(millis));
    }

    /** The time now, offsetMillis from UTC, in the pattern. */
    public static String formatWithOffset(long offsetMillis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(new SimpleTimeZone((int) offsetMillis, "UTC"));
        return format.format(new Date());
    }

    /** Weekday and time, in the 12- or 24-hour clock that the Units setting chose. */
    public static String dayTimePattern(Context context) {
        return WeatherUtils.is12HourFormat(context) ? "EEE h:mm a" : "EEE HH:mm";
    }

    /** The time zone of a place's weather; the device's when there is none. */
    public static TimeZone getTimeZone(WeatherEntity weather) {
        return weather == null || weather.getTimezone() == null ? TimeZone.getDefault() : TimeZone.getTimeZone(weather.getTimezone());
    }

    /** millis in the time zone, in the pattern. */
    public static String format(long millis, TimeZone timeZone, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(timeZone);
        return format.format(new Date(millis));
    }
}
