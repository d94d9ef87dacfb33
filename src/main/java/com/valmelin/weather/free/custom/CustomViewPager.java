/*
 * Subclasses ViewPager with only the two-argument constructor, which is the one layout inflation
 * calls.
 */
package com.valmelin.weather.free.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/** The home screen's address pager. */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
