/*
 * Gives the app's activities a common parent. It wraps the base context through
 * LocaleContextHelper and routes back presses through an overridable hook. It logs request errors,
 * and on every resume it replays four overlay hooks that do nothing here and exist for subclasses
 * to override.
 */
package com.valmelin.weather.free.base;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.utility.DebugLog;
import com.valmelin.weather.free.network.RequestType;
import com.valmelin.weather.free.network.WeatherCallback;
import com.valmelin.weather.free.utils.LocaleContextHelper;

/**
 * The app's base activity: the chosen language, back handling, request callbacks and the radar
 * overlay hooks that are replayed whenever the screen returns.
 */
public class BaseActivity extends AppCompatActivity implements BaseView, WeatherCallback, Response.ErrorListener {

    @Override
    protected void attachBaseContext(Context newBase) {
        // The wrapped context becomes this activity's base, so resources resolved from it go
        // through LocaleContextHelper.
        super.attachBaseContext(LocaleContextHelper.wrap(newBase));
    }

    public Context getContext() {
        return this;
    }

    @Override
    public Context getActivityContext() {
        return this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after super.onResume on each resume, in this fixed order, so a subclass that
        // overrides a hook gets it called again whenever the screen comes back.
        restoreTemperatureOverlay();
        restoreWindOverlay();
        restorePressureOverlay();
        restoreRainOverlay();
    }

    @Override
    public void onBackPressed() {
        // Subclasses override onBackAction rather than this method, and the default still ends in
        // the platform back behaviour.
        onBackAction();
    }

    /** What back does; screens with their own back logic override it. */
    public void onBackAction() {
        super.onBackPressed();
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        DebugLog.loge(volleyError);
    }

    @Override
    public void onWeatherResult(RequestType requestType, String result, String url) {
    }

    @Override
    public void onWeatherError(RequestType requestType, int errorCode, String message) {
        DebugLog.loge(requestType + " " + errorCode + " " + message);
    }

    public void restoreTemperatureOverlay() {
    }

    public void restoreWindOverlay() {
    }

    public void restorePressureOverlay() {
    }

    public void restoreRainOverlay() {
    }
}
