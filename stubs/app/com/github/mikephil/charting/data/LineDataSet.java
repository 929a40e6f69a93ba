// Part of the small replacement for MPAndroidChart (not served): a line data set (2.2 API).
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.a.o;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends o implements ILineDataSet {

    private Drawable fillDrawable;

    public LineDataSet(List<Entry> yVals, String label) {
        super(yVals, label);
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return (Entry) yVals.get(index);
    }

    public void setYVals(List<Entry> yVals) {
        replaceEntries(yVals);
    }

    public void setColor(int color) {
        e(color);
    }

    public void setCircleColor(int color) {
        g(color);
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    public void setDrawCubic(boolean enabled) {
        drawCubic = enabled;
    }

    /**
     * Not clamped, unlike MPAndroidChart, which holds the intensity within 0.05 to 1.
     */
    public void setCubicIntensity(float intensity) {
        cubicIntensity = intensity;
    }

    public void setDrawFilled(boolean filled) {
        a(filled);
    }

    /**
     * Keeps any drawable set before; MPAndroidChart clears it here.
     */
    public void setFillColor(int color) {
        h(color);
    }

    /** Kept with the set; this plain replacement fills with the fill colour. */
    public void setFillDrawable(Drawable drawable) {
        fillDrawable = drawable;
    }

    public Drawable getFillDrawable() {
        return fillDrawable;
    }

    public void setHighLightColor(int color) {
        b(color);
    }
}
