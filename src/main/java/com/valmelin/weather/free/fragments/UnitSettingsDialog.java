/*
 * Shows three radio groups preset from the stored units. On Done it maps the checked buttons back
 * to values and hands them to saveUnits, which writes them, redraws the weather displays and posts
 * a recreate event. Cancel leaves everything unchanged. The wind group is tied to the WindSpeed
 * enum only through positions in WIND_IDS.
 */
package com.valmelin.weather.free.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.utility.SharedPreference;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.PreferenceHelper;
import com.valmelin.weather.free.models.Event;
import com.valmelin.weather.free.models.WindSpeed;
import com.valmelin.weather.free.utils.WeatherUtils;

import org.greenrobot.eventbus.EventBus;

/**
 * The units: temperature (°C/°F), 12/24-hour time and the wind speed unit. Done saves them and
 * redraws what shows them: the open pages (MainActivity is recreated), the widgets and the
 * ongoing notification.
 */
public class UnitSettingsDialog extends DialogFragment {
    /** The wind buttons, in the order of WindSpeed.values(). */
    private static final int[] WIND_IDS = {R.id.rb_wind_mph, R.id.rb_wind_kmh, R.id.rb_wind_ms, R.id.rb_wind_knot, R.id.rb_wind_fts};

    public static UnitSettingsDialog newInstance() {
        return new UnitSettingsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_unit_settings, null);
        RadioGroup temperature = view.findViewById(R.id.rg_temperature);
        RadioGroup timeFormat = view.findViewById(R.id.rg_time_format);
        RadioGroup windSpeed = view.findViewById(R.id.rg_wind_speed);
        temperature.check(WeatherUtils.isFahrenheit(context) ? R.id.rb_fahrenheit : R.id.rb_celsius);
        timeFormat.check(WeatherUtils.is12HourFormat(context) ? R.id.rb_12h : R.id.rb_24h);
        // A wind unit that was never saved reads as Kmh.
        String wind = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        // The first button is checked as a fallback, and the loop below replaces it when the
        // stored text names a unit.
        windSpeed.check(WIND_IDS[0]);
        for (WindSpeed unit : WindSpeed.values()) {
            // WIND_IDS is indexed by ordinal, so each WindSpeed value needs a matching button id
            // at the same position.
            if (unit.toString().equals(wind)) windSpeed.check(WIND_IDS[unit.ordinal()]);
        }
        return new AlertDialog.Builder(context)
                .setTitle(R.string.drawer_unit_settings)
                .setView(view)
                .setPositiveButton(R.string.Done, (dialog, which) -> {
                    // Kmh is kept when no wind button matches the checked id, for example when
                    // none is checked and the id is -1.
                    WindSpeed chosen = WindSpeed.Kmh;
                    for (WindSpeed unit : WindSpeed.values()) {
                        if (WIND_IDS[unit.ordinal()] == windSpeed.getCheckedRadioButtonId()) chosen = unit;
                    }
                    // Each group reduces to one boolean by comparing against one button id, so
                    // anything else counts as Celsius or 24-hour.
                    saveUnits(context, temperature.getCheckedRadioButtonId() == R.id.rb_fahrenheit,
                            timeFormat.getCheckedRadioButtonId() == R.id.rb_12h, chosen);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    static void saveUnits(Context context, boolean fahrenheit, boolean hour12, WindSpeed wind) {
        // All three values are written before the redraw and the event, so both see the new
        // settings.
        PreferenceHelper.saveBooleanSPR("KEY_FAHRENHEIT_TEMPERATURE", fahrenheit, context);
        PreferenceHelper.saveBooleanSPR("KEY_FORMAT_TIME_12H", hour12, context);
        SharedPreference.setString(context, "WIND_SPEED_UNIT", wind.toString());
        WeatherUtils.redrawWeatherDisplays(context);
        EventBus.getDefault().post(Event.RECREATE_APP);
    }
}
