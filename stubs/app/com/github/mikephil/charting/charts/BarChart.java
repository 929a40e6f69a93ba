// Part of the small replacement for MPAndroidChart (not served): a bar chart, one slot per x value, the data sets' bars side by side in it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.a.a;
import com.github.mikephil.charting.a.b;
import com.github.mikephil.charting.a.m;

import java.util.ArrayList;

public class BarChart extends BarLineChartBase<a> {

    private boolean drawBarShadow = true;
    private boolean drawValueAboveBar = true;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** The slots are centred on the x indices: x runs from -0.5 to the last index + 0.5. */
    @Override
    protected void a(boolean valuesOnly) {
        super.a(valuesOnly);
        if (!valuesOnly && K != null) {
            xChartMin = -0.5f;
            ah = K.l();
        }
    }

    /** The bar of entry e of data set number setIndex, in values. */
    private RectF barRect(b set, int setIndex, m e, float top, float bottom) {
        float space = set.getBarSpace();
        // All data sets share one slot of width 1 per x index. With space 0.15 and 2 sets, each
        // bar is 0.425 wide, so set 1 at index 3 spans 3.0 to 3.425. MPAndroidChart instead widens
        // the x range for grouped bars.
        float width = (1f - space) / K.c();
        float left = e.f() - 0.5f + space / 2f + setIndex * width;
        return new RectF(left, top, left + width, bottom);
    }

    @Override
    protected void c() {
        Z.setStyle(Paint.Style.FILL);
        for (int i = 0; i < K.c(); i++) {
            b set = K.a(i);
            ArrayList<m> entries = set.i();
            for (int j = 0; j < entries.size() * ax; j++) {
                m e = entries.get(j);
                if (drawBarShadow) {
                    RectF shadow = barRect(set, i, e, P, O);
                    a(shadow);
                    Z.setColor(set.getBarShadowColor());
                    N.drawRect(shadow, Z);
                }
                float val = e.a() * aw;
                RectF bar = barRect(set, i, e, Math.max(val, 0f), Math.min(val, 0f));
                a(bar);
                Z.setColor(set.f(j));
                N.drawRect(bar, Z);
            }
        }
    }

    @Override
    protected void b() {
        for (int i = 0; i < at.length; i++) {
            if (at[i].a() >= K.c()) continue;
            b set = K.a(at[i].a());
            m e = set.getEntryForXIndex(at[i].b());
            if (e == null) continue;
            float val = e.a() * aw;
            RectF bar = barRect(set, at[i].a(), e, Math.max(val, 0f), Math.min(val, 0f));
            a(bar);
            T.setStyle(Paint.Style.FILL);
            T.setAlpha(120);
            N.drawRect(bar, T);
            T.setAlpha(255);
        }
    }

    @Override
    protected void e() {
        if (!am || K.h() >= c_4 * d) return;
        for (int i = 0; i < K.c(); i++) {
            b set = K.a(i);
            if (!set.isDrawValuesEnabled()) continue;
            W.setColor(set.getValueTextColor());
            for (m e : set.i()) {
                float val = e.a() * aw;
                RectF bar = barRect(set, i, e, Math.max(val, 0f), Math.min(val, 0f));
                a(bar);
                // The label sits by the bar's top edge even for a negative value, unlike
                // MPAndroidChart, which places it past a negative bar's end.
                float y = drawValueAboveBar ? bar.top - 4f : bar.top + W.getTextSize();
                N.drawText(F.format(e.a()), bar.centerX(), y, W);
            }
        }
    }

    @Override
    protected void f() {
    }

    public void setDrawBarShadow(boolean enabled) {
        drawBarShadow = enabled;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        drawValueAboveBar = enabled;
    }
}
