package com.valmelin.weather.free.database;

import android.content.Context;

import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.SharedPreference;
import com.valmelin.weather.free.utils.radar.RadarHelper;

import java.lang.reflect.Type;

/**
 * Settings by key in the default shared preferences. Every value is kept as text: a boolean as
 * "true"/"false" (so saveBooleanSPR + getStringKey and saveStringSPR + getBooleanSPR agree), an
 * object as its Gson JSON.
 */
public class PreferenceHelper {
    public static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";

    public static void saveStringSPR(String key, String value, Context context) {
        SharedPreference.setString(context, key, value);
    }

    /**
     * The stored text, or "" when the key was never written.
     */
    public static String getStringKey(String key, Context context) {
        return SharedPreference.getString(context, key, "");
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        saveStringSPR(key, String.valueOf(value), context);
    }

    /**
     * False when the key was never written.
     */
    public static boolean getBooleanSPR(String key, Context context) {
        return Boolean.parseBoolean(getStringKey(key, context));
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /**
     * The object stored under key as the given type, or null when absent or unreadable.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        if (json.isEmpty()) return null;
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * The saved radar overlay type, RadarHelper.DEFAULT_TYPE until one is chosen.
     */
    public static String getRadarType(Context context) {
        String type = getStringKey(KEY_RADAR_TYPE, context);
        return type.isEmpty() ? String.valueOf(RadarHelper.DEFAULT_TYPE) : type;
    }

    public static boolean isLockScreenEnable(Context context) {
        return getBooleanSPR("KEY_LOCK_SCREEN", context);
    }
}
