package com.valmelin.weather.free.base;

import android.content.Context;

/**
 * The view side of a presenter: gives the presenter the screen's context.
 */
public interface BaseView {
    Context getActivityContext();
}
