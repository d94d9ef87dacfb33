/*
 * Shows the widget settings: a seek bar for background opacity and three check boxes. Each control
 * is loaded from WidgetSettings at creation and then handled by this activity as its listener. A
 * check box change writes its preference key and redraws all widgets at once. Opacity is written
 * on every seek bar step, but the widgets are redrawn only when the bar is released.
 */
package com.valmelin.weather.free.widget_guide;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.utility.SharedPreference;
import com.valmelin.weather.free.R;
import com.valmelin.weather.free.base.BaseActivity;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.widgets.WidgetSettings;

/**
 * The widgets' settings (opened from a widget's settings icon through MainActivity): background
 * opacity, what a tap on the date and on the hour does, and the settings icon. Each change is
 * saved at once and the widgets are redrawn.
 */
public class AppWidgetSettingActivity extends BaseActivity
        implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    private TextView tvOpacity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);
        setTitle(R.string.title_widget_settings);

        tvOpacity = findViewById(R.id.tv_widget_opacity);
        SeekBar sbOpacity = findViewById(R.id.sb_widget_opacity);
        // The saved progress is set before the listener is attached, so loading it neither writes
        // it back nor changes the label twice.
        sbOpacity.setProgress(WidgetSettings.getOpacity(this));
        tvOpacity.setText(getString(R.string.lbl_widget_opacity, sbOpacity.getProgress()));
        sbOpacity.setOnSeekBarChangeListener(this);

        bindSwitch(R.id.cb_widget_date_click, WidgetSettings.isDateClickEnabled(this));
        bindSwitch(R.id.cb_widget_hour_click, WidgetSettings.isHourClickEnabled(this));
        bindSwitch(R.id.cb_widget_setting_icon, WidgetSettings.isSettingIconEnabled(this));
    }

    private void bindSwitch(int id, boolean checked) {
        CheckBox checkBox = findViewById(id);
        // Checking the box before attaching the listener keeps the initial value from saving again
        // and redrawing every widget.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Any box other than the date and hour boxes falls through to the settings icon key, so
        // each of the three bound boxes maps to one key.
        String key = buttonView.getId() == R.id.cb_widget_date_click ? WidgetSettings.KEY_DATE_CLICK
                : buttonView.getId() == R.id.cb_widget_hour_click ? WidgetSettings.KEY_HOUR_CLICK
                : WidgetSettings.KEY_SETTING_ICON;
        SharedPreference.setBoolean(this, key, isChecked);
        WeatherUtils.updateAllWidgets(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        tvOpacity.setText(getString(R.string.lbl_widget_opacity, progress));
        // The value is saved on every change, whatever fromUser is. Dragging therefore writes many
        // values, while the redraw waits for onStopTrackingTouch.
        SharedPreference.setInt(this, WidgetSettings.KEY_OPACITY, progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Redrawn once at release, the widgets pick up the last saved opacity.
        WeatherUtils.updateAllWidgets(this);
    }
}
