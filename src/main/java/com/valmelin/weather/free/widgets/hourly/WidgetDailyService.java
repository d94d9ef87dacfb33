package com.valmelin.weather.free.widgets.hourly;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Fills the 4x4 widget's widget_daily_list from the cached daily data, a page at a time like
 * WidgetHourlyService; taps are counted in WidgetUpdater.dailyWidgetIds.
 */
public class WidgetDailyService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WidgetHourlyService.ListFactory(getApplicationContext(), intent, true);
    }
}
