package com.valmelin.weather.free.widgets;

import android.content.Context;

import com.utility.SharedPreference;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.location.Address;

import java.util.List;

/**
 * What AppWidgetSettingActivity sets for all widgets: the background opacity in percent, whether a
 * tap on the date or the hour opens the calendar or the alarm clock, and the settings icon.
 */
public class WidgetSettings {

    public static final String KEY_OPACITY = "KEY_WIDGET_OPACITY";
    public static final String KEY_DATE_CLICK = "KEY_WIDGET_DATE_CLICK";
    public static final String KEY_HOUR_CLICK = "KEY_WIDGET_HOUR_CLICK";
    public static final String KEY_SETTING_ICON = "KEY_WIDGET_SETTING_ICON";

    /** 0 (clear) to 100 (solid). */
    public static int getOpacity(Context context) {
        return SharedPreference.getInt(context, KEY_OPACITY, 50);
    }

    public static boolean isDateClickEnabled(Context context) {
        return SharedPreference.getBoolean(context, KEY_DATE_CLICK, true);
    }

    public static boolean isHourClickEnabled(Context context) {
        return SharedPreference.getBoolean(context, KEY_HOUR_CLICK, true);
    }

    public static boolean isSettingIconEnabled(Context context) {
        return SharedPreference.getBoolean(context, KEY_SETTING_ICON, true);
    }

    /** The first saved address, or an empty one when there is none. */
    public static Address getAddress(Context context) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        return addresses.isEmpty() ? new Address() : addresses.get(0);
    }
}
