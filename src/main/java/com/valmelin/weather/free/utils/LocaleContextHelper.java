package com.valmelin.weather.free.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import com.utility.SharedPreference;

import java.util.Locale;

/**
 * The app's language: "auto" (the device's) or a code such as "fr" or "pt-BR". Activities and
 * services wrap their base context so that their resources use it.
 */
public class LocaleContextHelper {
    private static final String KEY_LANGUAGE = "KEY_LANGUAGE";
    public static final String AUTO = "auto";

    public static String getLanguage(Context context) {
        return SharedPreference.getString(context, KEY_LANGUAGE, AUTO);
    }

    public static void setLanguage(Context context, String language) {
        SharedPreference.setString(context, KEY_LANGUAGE, language == null ? AUTO : language);
    }

    public static Locale getLocale(Resources resources) {
        Configuration configuration = resources.getConfiguration();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
    }

    /**
     * The context with the chosen language; the context itself when the language is "auto".
     */
    public static Context wrap(Context context) {
        String language = getLanguage(context);
        if (AUTO.equalsIgnoreCase(language) || language.isEmpty()) {
            return context;
        }
        String[] parts = language.split("[-_]r?", 2);
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
