package com.valmelin.weather.free.widget_guide;

import android.os.Bundle;

import com.valmelin.weather.free.R;
import com.valmelin.weather.free.base.BaseActivity;

/**
 * Opened from both drawer menus: the three widget sizes and how to put one on the home screen.
 */
public class AppWidgetsGuideActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widgets_guide);
        setTitle(R.string.drawer_weather_widgets);
    }
}
