package com.valmelin.weather.free.weather.customview;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;

import com.valmelin.weather.free.models.location.Address;

import java.util.List;

/**
 * Passes page changes on to the screen and wraps the pager at its ends: with n addresses the
 * pages are a copy of the last (0), the addresses (1..n) and a copy of the first (n + 1); when a
 * swipe comes to rest on a copy, the pager jumps to the page it copies.
 */
public class PagerIndicatorListener implements ViewPager.OnPageChangeListener {

    private final ViewPager viewPager;
    private final List<Address> addresses;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public PagerIndicatorListener(ViewPager viewPager, PagerAdapter adapter, List<Address> addresses) {
        this.viewPager = viewPager;
        this.addresses = addresses;
    }

    public void setPageChangeListener(ViewPager.OnPageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListener != null)
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
        int size = addresses.size();
        if (state != ViewPager.SCROLL_STATE_IDLE || size < 2) return;
        int page = viewPager.getCurrentItem();
        if (page == 0) {
            viewPager.setCurrentItem(size, false);
        } else if (page == size + 1) {
            viewPager.setCurrentItem(1, false);
        }
    }
}
