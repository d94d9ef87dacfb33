/*
 * Builds and pushes the 4x4 transparent weather widget for one widget id. It picks a layout from
 * the fit checks, resolves the address tied to the widget, and fills a RemoteViews from that
 * address's cached weather. With weather it shows current conditions, today's high/low, moon
 * phase, precipitation and wind, then checks for staleness. Without weather it shows "--"
 * placeholders and may start a fetch, which switches the refresh icon to its animated form. With
 * no address it sends the empty-state views instead.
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

public class WidgetTransparentProvider_4x4 extends WeatherWidgetProvider {

    @Override
    public Class getProviderClass() {
        return WidgetTransparentProvider_4x4.class;
    }

    @Override
    public int getLayoutResource(Context context){
        // The checks run in order and the first that passes wins, so a context meeting several fit
        // tests gets the earlier layout; the plain 4x4 layout is the fallback when none pass.
        if (canFitRowsAtMaxHeight(context)) {
            return R.layout.view_widget_transparent_4x4_note8;
        } else if (canFitRowsAtMinHeight(context)) {
            return R.layout.view_widget_transparent_4x4_s8;
        } else if (canFitRowsWithDevice(context)) {
            return R.layout.view_widget_transparent_4x4_hl;
        } else {
            return R.layout.view_widget_transparent_4x4;
        }

    }

    @Override
    public int getRowCount(){
        return 4;
    }

    @Override
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        // The navigator field is created on the first update and reused by every later update on
        // this provider instance.
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        boolean updateWidget = false;
        // The address is looked up per widget id, so two widgets of this size can show different
        // places; the navigator may return null, which selects the empty-state branch.
        int addressId = WidgetUpdater.getAddressIdForWidget(context, appWidgetId);
        Address address = navigator.getAddressForWidget(context, addressId, appWidgetId);
        int layoutId = getLayoutResource(context);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), layoutId);
        int opacity = WidgetSettings.getOpacity(context);
        // The stored opacity is a percentage turned into a fraction, e.g. 75 becomes 0.75.
        applyBackgroundAlpha(context, remoteViews, appWidgetId, opacity / 100f);
        if (address == null) {
            // The filled layout is dropped and the empty-state views for this widget id are
            // pushed; no click intents or adapters are bound in this branch.
            remoteViews = createTransparentEmptyViews(context, appWidgetId);
        } else {
            String id = ApplicationModules.getAddressId(address);
            WeatherEntity weatherEntity = navigator.getWeatherEntity(context, address);
            remoteViews.setTextViewText(R.id.tv_address_name, address.getFormatted_address());
            String timeZone = TimeZone.getDefault().getID();
            remoteViews.setTextViewText(R.id.tv_widget_date, formatDayAndDate(context, timeZone));
            if (weatherEntity != null) {
                // The offset in milliseconds for the address drives the clock below, so it shows
                // the place's time rather than the device's.
                int rawOffset = getUtcOffsetMillis(address, weatherEntity);
                // This overwrites the device-zone date set above with one in the forecast's own
                // time zone.
                remoteViews.setTextViewText(R.id.tv_widget_date, formatDayAndDate(context, weatherEntity.getTimezone()));
                remoteViews.setTextViewText(R.id.tv_summary, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
                // Humidity is a fraction scaled to a whole percent, e.g. 0.634 gives 63%.
                remoteViews.setTextViewText(R.id.tv_humidity, (Math.round(weatherEntity.getCurrently().getHumidity() * 100.0) + "%"));
                remoteViews.setTextViewText(R.id.tv_uv_index, WeatherUtils.formatUvIndex(context, weatherEntity.getCurrently().getUvIndex()));
                remoteViews.setImageViewResource(R.id.iv_summary, getIconResource(weatherEntity.getCurrently().getSummary(), weatherEntity.getCurrently().getIcon()));
                // Daily entry 0 supplies today's moon phase and high/low. The phase has no parse
                // fallback, so a non-numeric value throws out of updateWidget before anything is
                // pushed.
                double moonPhases = Double.parseDouble(weatherEntity.getDaily().getData().get(0).getMoonPhase());
                remoteViews.setImageViewResource(R.id.iv_moon_phases, WeatherUtils.getMoonPhaseIcon(moonPhases));
                // Source temperatures are treated as Fahrenheit and rounded to whole degrees
                // first, e.g. 71.6 becomes 72. With unit "C" that value is then converted and
                // rounded again; any other unit shows it as is.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax())))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin())))));
                } else {
                    remoteViews.setTextViewText(R.id.tv_temp, String.valueOf(Math.round(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temp_max, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMax()))));
                    remoteViews.setTextViewText(R.id.tv_temp_min, String.valueOf(Math.round(Math.round(weatherEntity.getDaily().getData().get(0).getTemperatureMin()))));
                }
                // Only "12h" gives the 12-hour clock with its AM/PM marker in a separate view; any
                // other value shows 24-hour time and blanks the marker view.
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatWithOffset(rawOffset, "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, DateFormatter.formatWithOffset(rawOffset, "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, DateFormatter.formatWithOffset(rawOffset, "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
                // Builds "(<precip type>) NN%". A null probability counts as "0", and the fraction
                // is scaled then rounded, so "0.375" gives 38. An unparsable value shows 0%.
                StringBuilder oss = new StringBuilder();
                oss.append("(");
                oss.append(WeatherUtils.getPrecipTypeName(context, weatherEntity.getCurrently().getPrecipType()));
                oss.append(")");
                try {
                    oss.append(" ");
                    String probability = weatherEntity.getCurrently().getPrecipProbability() == null ? "0" : weatherEntity.getCurrently().getPrecipProbability();
                    oss.append(Math.round(Float.parseFloat(probability) * 100));
                } catch (NumberFormatException e) {
                    oss.append(" 0");
                }
                oss.append("%");
                remoteViews.setTextViewText(R.id.tv_rain_probability, oss.toString());
                remoteViews.setTextViewText(R.id.tv_wind, formatWindSpeed(context, weatherEntity.getCurrently().getWindSpeed()));
                refreshIfStale(context, address, weatherEntity);
            } else {
                // A fetch starts only when WidgetUpdater says this address is due and the network
                // is up; the flag then swaps the refresh icon further down.
                boolean foreRefresh = WidgetUpdater.shouldFetchAddress(id);
                if (foreRefresh && UtilsLib.isNetworkConnect(context)) {
                    updateWidget = true;
                    requestWidgetRefresh(context, address);
                }
                // With no forecast, the date and clock come from the device's current time and
                // zone, and every value field shows "--".
                remoteViews.setTextViewText(R.id.tv_widget_date, UtilsLib.getDateTime(System.currentTimeMillis(), "EEEE, MMMM dd"));
                remoteViews.setTextViewText(R.id.tv_summary, "--");
                remoteViews.setTextViewText(R.id.tv_temp, "--");
                remoteViews.setTextViewText(R.id.tv_temp_max, "--");
                remoteViews.setTextViewText(R.id.tv_temp_min, "--");
                remoteViews.setTextViewText(R.id.tv_wind, "--");
                remoteViews.setTextViewText(R.id.tv_rain_probability, "--");
                remoteViews.setTextViewText(R.id.tv_humidity, "--");
                remoteViews.setTextViewText(R.id.tv_uv_index, "--");
                remoteViews.setImageViewResource(R.id.iv_summary, R.drawable.ic_cloudy_max);
                if (timeFormat.equals("12h")) {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, UtilsLib.getDateTime(System.currentTimeMillis(), "a"));
                } else {
                    remoteViews.setTextViewText(R.id.tv_widget_hour, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                    remoteViews.setTextViewText(R.id.tv_time_type, "");
                }
            }
            // Only this size binds remote adapters and sends a data-changed notice for the widget
            // id.
            bindRemoteAdapters(context, remoteViews, appWidgetId);
            WeatherUtils.notifyWidgetDataChanged(context, appWidgetId);
            refreshWidgetLoadingState(context, appWidgetId);
            // This runs only when a fetch began in this pass: it hides the static refresh icon and
            // shows the animated one.
            if (updateWidget) {
                remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
                remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
            }
            bindClickIntents(context, remoteViews, appWidgetId, address);
        }
        // Pushes whichever RemoteViews was built, either the filled layout or the empty-state
        // views.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }
}
