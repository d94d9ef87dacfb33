/*
 * Builds and pushes the single-row 5x1 transparent weather widget for one widget id. It picks a
 * layout from the fit checks, resolves the widget's address and fills a RemoteViews with summary,
 * icon, current and high/low temperatures and a clock. When the address has no cached weather it
 * shows "--" and may start a fetch, animating the refresh icon. With no address it sends the
 * empty-state views instead.
 */
package com.valmelin.weather.free.widgets.transparent;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.valmelin.weather.free.R;
import com.valmelin.weather.free.database.ApplicationModules;
import com.valmelin.weather.free.utils.DateFormatter;
import com.valmelin.weather.free.utils.WeatherUtils;
import com.valmelin.weather.free.models.location.Address;
import com.valmelin.weather.free.models.weather.WeatherEntity;
import com.valmelin.weather.free.widgets.WidgetNavigator;
import com.valmelin.weather.free.widgets.WidgetSettings;
import com.valmelin.weather.free.widgets.WidgetUpdater;
import com.valmelin.weather.free.widgets.provider.WeatherWidgetProvider;
import com.utility.UtilsLib;

import java.util.TimeZone;

public class WidgetTransparentProvider_5x1 extends WeatherWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_5x1.class;
    }

    @Override
    public int getLayoutResource(Context context){
        // The first passing fit check picks the layout, so the order matters; the plain 5x1 layout
        // is used when none pass.
        if (canFitRowsAtMaxHeight(context)) {
            return R.layout.view_widget_transparent_5x1_note8;
        } else if (canFitRowsAtMinHeight(context)) {
            return R.layout.view_widget_transparent_5x1_s8;
        } else if (canFitRowsWithDevice(context)) {
            return R.layout.view_widget_transparent_5x1_hl;
        } else {
            return R.layout.view_widget_transparent_5x1;
        }
    }

    @Override
    public int getRowCount() {
        return 1;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator is created lazily and kept on the instance for later updates.
        if (this.navigator == null) {
            this.navigator = new WidgetNavigator();
        }
        boolean updateWidget = false;
        // Each widget id carries its own address id; a null Address from the navigator leads to
        // the empty-state views.
        int addressId = WidgetUpdater.getAddressIdForWidget(context, appWidgetId);
        Address address = this.navigator.getAddressForWidget(context, addressId, appWidgetId);
        int layoutId = getLayoutResource(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        int opacity = WidgetSettings.getOpacity(context);
        // The opacity percentage becomes a fraction before it is applied, e.g. 40 gives 0.4.
        applyBackgroundAlpha(context, remoteViews, appWidgetId, opacity / 100f);
        if (address == null) {
            // The empty-state views replace the layout built above, and no click intents are
            // attached.
            remoteViews = createTransparentEmptyViews(context, appWidgetId);
        } else {
            String id = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = this.navigator.getWeatherEntity(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            String timeZone = TimeZone.getDefault().getID();
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDayAndDate(context, timeZone));
            if (weatherEntity != null) {
                // The clock uses this offset so it shows the address's local time.
                int rawOffset = getUtcOffsetMillis(address, weatherEntity);
                // This replaces the device-zone date written just above with the forecast's time
                // zone.
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDayAndDate(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // The value from daily entry 0 is today's high/low. Readings are treated as
                // Fahrenheit and rounded first, e.g. 71.6 gives 72; with "C" that whole number is
                // then converted and rounded again.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // Only "12h" fills the AM/PM view; any other format shows 24-hour time and leaves
                // that view empty.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatWithOffset(rawOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatWithOffset(rawOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatWithOffset(rawOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                refreshIfStale(context, address, weatherEntity);
            } else {
                // A fetch is requested only if WidgetUpdater marks the address due and the network
                // is connected; only then is the animated refresh icon shown.
                boolean foreRefresh = WidgetUpdater.shouldFetchAddress(id);
                if (foreRefresh && UtilsLib.isNetworkConnect(context)) {
                    updateWidget = true;
                    requestWidgetRefresh(context, address);
                }
                // Without weather, the date and clock follow the device clock instead of the
                // address's zone.
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            refreshWidgetLoadingState(context, appWidgetId);
            // This is set only when this pass started a fetch: it hides the static refresh icon
            // and shows the animation.
            if (updateWidget) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            bindClickIntents(context, remoteViews, appWidgetId, address);
        }
        // Sends the filled views or the empty-state views for this widget id.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
