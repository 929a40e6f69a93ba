// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
// Package com.github.mikephil.charting.charts, kept in a folder of its own: the pom's exclude of the tree's copy
// (com/github/mikephil/charting/charts/LineChart.java, which stays out) would match this file at that path too.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.a.m;
import com.github.mikephil.charting.a.n;
import com.github.mikephil.charting.a.o;
import com.github.mikephil.charting.utils.b_2;

/** Lines through each series' points, in a y range the caller may fix. */
public class LineChart extends SimpleChart<n> {
    private float yMin, yMax;
    private boolean fixedRange;
    private b_2 highlight;

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setYRange(float min, float max, boolean invalidate) {
        yMin = min;
        yMax = max;
        fixedRange = true;
        if (invalidate) invalidate();
    }

    /** highlightValues: marks one point. */
    public void a(b_2 highlight) {
        this.highlight = highlight;
        invalidate();
    }

    public b_2 getHighlight() {
        return highlight;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float[] range = fixedRange && yMax > yMin ? new float[] { yMin, yMax } : valueRange();
        float slot = (float) getWidth() / data.c();
        for (o set : data.getDataSets()) {
            paint.setColor(set.getColors()[0]);
            paint.setStrokeWidth(set.getLineWidth());
            float lastX = 0, lastY = 0;
            boolean first = true;
            for (m e : set.getEntries()) {
                float x = (e.getXIndex() + 0.5f) * slot;
                float y = getHeight() * (1f - (e.getVal() - range[0]) / (range[1] - range[0]));
                paint.setStyle(Paint.Style.STROKE);
                if (!first) canvas.drawLine(lastX, lastY, x, y, paint);
                if (set.isDrawCircles()) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(x, y, set.getCircleSize(), paint);
                    paint.setColor(set.getColors()[0]);
                }
                lastX = x;
                lastY = y;
                first = false;
            }
        }
    }
}
