// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.a.ChartData;
import com.github.mikephil.charting.a.DataSet;
import com.github.mikephil.charting.a.m;
import com.github.mikephil.charting.utils.XLabels;

/** The settings both watch charts share, and the value range they draw. */
public abstract class SimpleChart<T extends ChartData<?>> extends View {
    protected T data;
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected boolean highlightEnabled = true;
    protected boolean drawVerticalGrid = true;
    protected boolean drawGridBackground = true;
    protected String description = "";
    protected boolean dragScaleEnabled = true;
    protected boolean doubleTapToZoomEnabled = true;
    protected boolean drawLegend = true;
    protected boolean drawXLabels = true;
    protected boolean drawYLabels = true;
    protected boolean drawYValues = true;
    protected boolean drawBorder = false;
    protected boolean startAtZero = false;
    protected int gridColor = Color.LTGRAY;
    protected final XLabels xLabels = new XLabels();

    public SimpleChart(Context context) {
        super(context);
    }

    public SimpleChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(T data) {
        this.data = data;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void setHighlightEnabled(boolean enabled) { highlightEnabled = enabled; }
    public void setDrawVerticalGrid(boolean enabled) { drawVerticalGrid = enabled; }
    public void setDrawGridBackground(boolean enabled) { drawGridBackground = enabled; }
    public void setDescription(String text) { description = text; }
    public void setTouchEnabled(boolean enabled) { setClickable(enabled); }
    public void setDragScaleEnabled(boolean enabled) { dragScaleEnabled = enabled; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { doubleTapToZoomEnabled = enabled; }
    public void setDrawLegend(boolean enabled) { drawLegend = enabled; }
    public void setDrawXLabels(boolean enabled) { drawXLabels = enabled; }
    public void setDrawYLabels(boolean enabled) { drawYLabels = enabled; }
    public void setDrawYValues(boolean enabled) { drawYValues = enabled; }
    public void setDrawBorder(boolean enabled) { drawBorder = enabled; }
    public void setStartAtZero(boolean enabled) { startAtZero = enabled; }
    public void setGridColor(int color) { gridColor = color; }

    public XLabels getXLabels() {
        return xLabels;
    }

    /** The lowest and highest value of all series (0 included when the chart starts at zero). */
    protected float[] valueRange() {
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (Object set : data.getDataSets()) {
            for (Object e : ((DataSet<?>) set).getEntries()) {
                float v = ((m) e).getVal();
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
        }
        if (startAtZero) min = Math.min(min, 0f);
        if (max <= min) max = min + 1f;
        return new float[] { min, max };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawBorder) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(gridColor);
            canvas.drawRect(0, 0, getWidth() - 1, getHeight() - 1, paint);
        }
        if (data != null && data.c() > 0 && data.l() > 0) drawData(canvas);
    }

    protected abstract void drawData(Canvas canvas);
}
