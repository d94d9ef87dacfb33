/*
 * Draws a row of dots for the address pager, one per address reported by AddressPagerAdapter, with
 * the current address's dot filled and the others outlined. setViewPager makes this view the
 * pager's page-change listener. Each event is passed on to the listener given to
 * setOnPageChangeListener, and a page selection also triggers a redraw. Nothing is drawn until a
 * pager with an AddressPagerAdapter is set, or while there are fewer than two addresses.
 */
package com.valmelin.weather.free.weather.indicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.valmelin.weather.free.adapters.AddressPagerAdapter;

/** One dot per address of the pager, the shown one filled; page changes are passed on. */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius = 6;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.WHITE);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaching from the previous pager stops that pager from redrawing this view and from
        // reaching the forwarded listener.
        if (this.viewPager != null) this.viewPager.removeOnPageChangeListener(this);
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is two diameters (4 × radius) plus vertical padding, so the default radius of
        // 6 gives 24 plus padding. The width follows the parent's measure spec.
        int height = (int) (radius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || !(viewPager.getAdapter() instanceof AddressPagerAdapter)) return;
        AddressPagerAdapter adapter = (AddressPagerAdapter) viewPager.getAdapter();
        int count = adapter.getAddressCount();
        if (count < 2) return;
        // The adapter turns the pager's page position into an address index, so the filled dot
        // follows the address and not the raw page number.
        int current = adapter.getAddressIndex(viewPager.getCurrentItem());
        float step = radius * 3;
        // Dots are 3 × radius apart, centre to centre, and the row is centred. For example, with
        // width 300, radius 6 and 3 dots, the step is 18 and the first x is (300 − 36) / 2 = 132,
        // followed by 150 and 168.
        float x = (getWidth() - step * (count - 1)) / 2f;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++, x += step) {
            canvas.drawCircle(x, y, radius, i == current ? fillPaint : strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        // The view is redrawn before the listener is told, so the filled dot moves to the new
        // page.
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
