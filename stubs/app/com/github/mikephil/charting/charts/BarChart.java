// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.charts;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.a.a_2;
import com.github.mikephil.charting.a.b_2;
import com.github.mikephil.charting.a.c;

/** Bars, one per x label. */
public class BarChart extends SimpleChart<a_2> {
    private float phaseY = 1f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** animateY: the bars grow to their height over the given milliseconds. */
    public void a(int durationMillis) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "phaseY", 0f, 1f);
        animator.setDuration(durationMillis);
        animator.start();
    }

    public void setPhaseY(float phase) {
        phaseY = phase;
        invalidate();
    }

    @Override
    protected void drawData(Canvas canvas) {
        float[] range = valueRange();
        float slot = (float) getWidth() / data.c();
        paint.setStyle(Paint.Style.FILL);
        for (b_2 set : data.getDataSets()) {
            float space = slot * set.getBarSpacePercent() / 100f;
            int[] colors = set.getColors();
            for (c e : set.getEntries()) {
                paint.setColor(colors[e.getXIndex() % colors.length]);
                float top = getHeight() * (1f - (e.getVal() - range[0]) / (range[1] - range[0]) * phaseY);
                float left = e.getXIndex() * slot + space / 2;
                canvas.drawRect(left, top, left + slot - space, getHeight(), paint);
            }
        }
    }
}
