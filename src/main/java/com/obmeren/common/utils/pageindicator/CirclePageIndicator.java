/*
 * Draws a row of dots, one for each page of the attached ViewPager's adapter, and repaints when
 * the pager selects a page. setViewPager registers this view as the pager's page-change listener
 * and seeds currentPage, and onPageSelected keeps it current. onMeasure and onDraw both read the
 * page count live from the adapter, so a view with no pager or adapter measures as padding only
 * and draws nothing. Each of the three pager callbacks is passed on to the optional listener.
 */
package com.obmeren.common.utils.pageindicator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import qr.code.barcode.reader.scanner.R;

/**
 * One dot a page of a ViewPager, in a centred row: the current page's dot filled, the others
 * outlined. Page events of the pager reach the listener given by setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float gap;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = context.getResources();
        radius = res.getDimension(R.dimen.circle_indicator_radius);
        gap = res.getDimension(R.dimen.circle_indicator_gap);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(res.getColor(R.color.circle_indicator_fill));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(res.getDimension(R.dimen.circle_indicator_stroke_width));
        strokePaint.setColor(res.getColor(R.color.circle_indicator_stroke));
    }

    /**
     * Returns early for the same pager so the view is not added as its listener twice. Otherwise
     * it detaches from the previous pager first, so that pager stops driving this view; passing
     * null only detaches and leaves zero dots.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager == pager) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = pager;
        if (pager != null) {
            pager.addOnPageChangeListener(this);
            currentPage = pager.getCurrentItem();
        }
        // A new layout is requested because the measured width depends on the page count.
        requestLayout();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    private int getPageCount() {
        if (viewPager == null) {
            return 0;
        }
        PagerAdapter adapter = viewPager.getAdapter();
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // The stroke is centred on the circle's edge, so half of it lies outside the radius. With
        // radius 4, stroke 1, gap 6, three pages and no padding, the diameter is 9, the width is
        // 3*9 + 2*6 = 39 and the height is 9.
        float diameter = radius * 2 + strokePaint.getStrokeWidth();
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight()
                + count * diameter + Math.max(0, count - 1) * gap);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + diameter);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        float step = radius * 2 + gap;
        // This row width leaves out the stroke, so the circles themselves are centred in the
        // padded area. With radius 4, gap 6 and three pages, the step is 14, the row is 36 wide
        // and the centres sit at left+4, left+18 and left+32.
        float rowWidth = count * radius * 2 + (count - 1) * gap;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + radius + i * step;
            // The filled disc is drawn before the outline so the outline sits on top of it; a
            // currentPage outside the page count fills no dot.
            if (i == currentPage) {
                canvas.drawCircle(cx, cy, radius, fillPaint);
            }
            canvas.drawCircle(cx, cy, radius, strokePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Only a selection changes the drawing; scroll offsets are passed on without a repaint.
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
