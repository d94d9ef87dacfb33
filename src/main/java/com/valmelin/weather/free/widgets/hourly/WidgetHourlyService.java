/*
 * Builds the rows of a home-screen widget's list from the weather cached for that widget's
 * address. The hourly and daily services share ListFactory, and its daily flag picks the data and
 * the date pattern. onCreate and each later onDataSetChanged turn every entry into a RemoteViews
 * row. They then keep one page of PAGE_SIZE rows, chosen by how many times the widget's id appears
 * in WidgetUpdater's tap list. getCount and getViewAt serve only that page from the rows field.
 */
package com.valmelin.weather.free.widgets.hourly;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.models.weather.Currently;
import com.valmelin.weather.free.models.weather.DataDay;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.utils.DateFormatter;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.widgets.WidgetUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * Fills the 4x4 widget's widget_hourly_list from the cached hourly data of the widget's address,
 * a page of PAGE_SIZE rows at a time; each tap on a row (WidgetUpdater.hourlyWidgetIds) shows the
 * next page, after the last the first again.
 */
public class WidgetHourlyService extends RemoteViewsService {

    /**
     * Rows per page; also the step between page starts in onDataSetChanged.
     */
    static final int PAGE_SIZE = 5;

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // false picks the hourly data; WidgetDailyService passes true to the same factory.
        return new ListFactory(getApplicationContext(), intent, false);
    }

    /**
     * Holds one page of ready-built rows, rebuilt by onDataSetChanged, so getCount and getViewAt
     * never touch the cache.
     */
    static class ListFactory implements RemoteViewsFactory {
        private final Context context;
        private final int appWidgetId;
        private final boolean daily;
        private final List<RemoteViews> rows = new ArrayList<>();

        ListFactory(Context context, Intent intent, boolean daily) {
            this.context = context;
            // Without the extra, the id is INVALID_APPWIDGET_ID and the address lookup uses that
            // value.
            this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            this.daily = daily;
        }

        @Override
        public void onCreate() {
            // Builds the first page straight away, so the list has rows before any refresh.
            onDataSetChanged();
        }

        @Override
        public void onDataSetChanged() {
            // Clearing first means a missing cache or an empty forecast leaves getCount at 0
            // rather than an old page.
            rows.clear();
            WeatherEntity weather = ApplicationModules.getInstance().getWeatherData(context, WidgetUpdater.getWidgetAddress(context, appWidgetId));
            if (weather == null) {
                return;
            }
            // Daily rows show a short weekday name; hourly rows follow the 12/24-hour setting, for
            // example "2 PM" or "14:00".
            String pattern = daily ? "EEE" : WeatherUtils.is12HourFormat(context) ? "h a" : "HH:mm";
            TimeZone timeZone = DateFormatter.getTimeZone(weather);
            List<RemoteViews> all = new ArrayList<>();
            if (daily && weather.getDaily() != null && weather.getDaily().getData() != null) {
                for (DataDay day : weather.getDaily().getData()) {
                    // Entry times are in seconds, so they are multiplied by 1000 for milliseconds
                    // and shown in the forecast's own time zone.
                    all.add(row(DateFormatter.format(day.getTime() * 1000, timeZone, pattern), WeatherUtils.getWeatherIconRes(day.getSummary(), day.getIcon(), false),
                            temperature(day.getTemperatureMax()) + " / " + temperature(day.getTemperatureMin())));
                }
            } else if (!daily && weather.getHourly() != null && weather.getHourly().getData() != null) {
                for (Currently hour : weather.getHourly().getData()) {
                    // Hours that have already ended are left out.
                    if ((hour.getTime() + 3600) * 1000 > System.currentTimeMillis()) {
                        all.add(row(DateFormatter.format(hour.getTime() * 1000, timeZone, pattern), WeatherUtils.getWeatherIconRes(hour.getSummary(), hour.getIcon(), false),
                                temperature(hour.getTemperature())));
                    }
                }
            }
            if (all.isEmpty()) {
                return;
            }
            // Ceiling division: 12 upcoming hours give (12 + 4) / 5 = 3 pages.
            int pages = (all.size() + PAGE_SIZE - 1) / PAGE_SIZE;
            List<String> taps = daily ? WidgetUpdater.dailyWidgetIds : WidgetUpdater.hourlyWidgetIds;
            // Taps modulo pages picks the page, which is then scaled to a row index. With 3 pages,
            // 4 taps give 4 % 3 = 1, so rows 5 to 9. With 2 taps the start is 10 and the end is
            // clipped to 12, so the last page has two rows.
            int start = Collections.frequency(taps, String.valueOf(appWidgetId)) % pages * PAGE_SIZE;
            rows.addAll(all.subList(start, Math.min(start + PAGE_SIZE, all.size())));
        }

        private String temperature(double fahrenheit) {
            // Cached temperatures are taken as Fahrenheit and converted unless the Fahrenheit
            // setting is on, then rounded: 68 becomes "20°".
            return Math.round(WeatherUtils.isFahrenheit(context) ? fahrenheit : WeatherUtils.fahrenheitToCelsius(fahrenheit)) + "°";
        }

        private RemoteViews row(String time, int icon, String temperature) {
            RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.item_widget_list);
            row.setTextViewText(R.id.tv_item_time, time);
            row.setImageViewResource(R.id.iv_item_icon, icon);
            row.setTextViewText(R.id.tv_item_temp, temperature);
            // Fills the provider's WIDGET_HOURLY_NEXT / WIDGET_DAILY_NEXT template.
            row.setOnClickFillInIntent(R.id.ll_widget_item, new Intent());
            return row;
        }

        @Override
        public void onDestroy() {
            rows.clear();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            return rows.get(position);
        }

        @Override
        public RemoteViews getLoadingView() {
            // Null lets the list use its default loading view.
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Every row is inflated from item_widget_list.
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are only positions, and a new page puts different rows at the same positions.
            return false;
        }
    }
}
