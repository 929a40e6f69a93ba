/*
 * Draws one dot per page of the attached ViewPager's adapter, in a row centred across the view's
 * width. It redraws whenever the pager selects a page. Until setViewPager is called, or while the
 * pager has no adapter, nothing is drawn.
 */
package com.melridor.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page dots under a ViewPager; the dot of the shown page is filled in the accent colour.
 */
public class IndicatorView extends View {

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private ViewPager viewPager;

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The radius is 3 dp converted to pixels. Four radii serve both as the preferred height in
        // onMeasure and as the distance between dot centres.
        radius = 3 * context.getResources().getDisplayMetrics().density;
        dotPaint.setColor(0xFFC5C5C5);
        currentPaint.setColor(0xFFFF6005);
    }

    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        // The listener is added on each call, so attaching the same pager twice registers two
        // listeners.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (radius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (viewPager == null || viewPager.getAdapter() == null)
            return;
        int count = viewPager.getAdapter().getCount();
        float gap = radius * 4;
        // x is the first dot's centre, chosen so the row is centred. For example, width 300 and
        // radius 6 give a gap of 24; with 5 pages the row spans 96, so x is 102 and the centres
        // fall at 102 to 198.
        float x = (getWidth() - gap * (count - 1)) / 2;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * gap, getHeight() / 2f, radius, i == viewPager.getCurrentItem() ? currentPaint : dotPaint);
        }
    }
}
