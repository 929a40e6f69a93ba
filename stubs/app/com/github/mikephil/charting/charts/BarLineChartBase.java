// Part of the small replacement for MPAndroidChart (not served): a chart View with x and y axes that keeps its data and draws it plainly.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.a.ChartData;
import com.github.mikephil.charting.a.DataSet;
import com.github.mikephil.charting.a.m;
import com.github.mikephil.charting.c.a_2;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.b_2;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Values are placed in a content area inside the axis labels: x from the x index, y from the value. A tap selects
 * the x index under the finger. The chart neither drags nor zooms, so the drag and zoom switches have nothing to
 * switch. The 1.x members keep the short names the watch flow and LineChart call; the 2.2 members their own.
 */
public abstract class BarLineChartBase<D extends ChartData<? extends DataSet>> extends View {

    /** The data; K and L are the same object. */
    protected D K;
    protected D L;
    /** The canvas being drawn on, set for the drawing steps. */
    protected Canvas N;
    /** Paints: T highlight lines, Z data (lines, bars, circles), W values. */
    protected Paint T;
    protected Paint Z;
    protected Paint W;
    /** The format of drawn values, the unit after them and whether the unit is drawn. */
    protected DecimalFormat F = new DecimalFormat("###,###,##0.0");
    protected String E = "";
    protected boolean af = false;
    /** Whether values are drawn. */
    protected boolean am = true;
    /** The x range (ah), the animation phases for x (ax) and y (aw). */
    protected float ah = 1f;
    protected float ax = 1f;
    protected float aw = 1f;
    /** The y range drawn: top (P) and bottom (O). */
    protected float P = 0f;
    protected float O = 0f;
    /** Values are drawn while there are fewer entries than c_4 times the x scale d. */
    protected int c_4 = 100;
    protected float d = 1f;
    /** The highlighted values, or null. */
    protected b_2[] at;

    /** The x value at the content area's left edge. */
    protected float xChartMin = 0f;

    private final Matrix valueToPixel = new Matrix();
    private final RectF content = new RectF();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private Paint gridPaint;
    private Paint gridBackgroundPaint;
    private Paint borderPaint;
    private Paint labelPaint;
    private Paint descriptionPaint;
    private String description = "Description";
    private boolean drawGridBackground = true;
    private boolean drawBorder = false;
    private boolean highlightEnabled = true;
    private boolean touchEnabled = true;
    private boolean startAtZero = true;
    private boolean customYRange = false;
    private float customYMin;
    private float customYMax;
    private a_2 selectionListener;
    private OnChartValueSelectedListener valueSelectedListener;

    public BarLineChartBase(Context context) {
        super(context);
        a();
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        a();
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        a();
    }

    /** Sets up the paints. */
    protected void a() {
        float density = getResources().getDisplayMetrics().density;
        Z = new Paint(Paint.ANTI_ALIAS_FLAG);
        Z.setStyle(Paint.Style.FILL);
        T = new Paint(Paint.ANTI_ALIAS_FLAG);
        T.setStyle(Paint.Style.STROKE);
        T.setColor(Color.rgb(255, 187, 115));
        W = new Paint(Paint.ANTI_ALIAS_FLAG);
        W.setColor(Color.rgb(63, 63, 63));
        W.setTextAlign(Paint.Align.CENTER);
        W.setTextSize(9f * density);
        gridPaint = new Paint();
        gridPaint.setColor(Color.GRAY);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridBackgroundPaint = new Paint();
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        borderPaint = new Paint();
        borderPaint.setColor(Color.BLACK);
        borderPaint.setStyle(Paint.Style.STROKE);
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(10f * density);
        descriptionPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        descriptionPaint.setTextAlign(Paint.Align.RIGHT);
        descriptionPaint.setTextSize(9f * density);
    }

    /**
     * Works out the y range (bottom O, top P) from the data and the axis settings and, unless valuesOnly, the x
     * range: the x values run from index 0 to the last one.
     */
    protected void a(boolean valuesOnly) {
        if (K == null) return;
        float min = K.getYMin();
        float max = K.getYMax();
        if (customYRange) {
            min = customYMin;
            max = customYMax;
        } else if (axisLeft.hasAxisMinValue()) {
            min = axisLeft.getAxisMinValue();
        } else if (startAtZero) {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        if (max <= min) {
            max = min + 1f;
        }
        O = min;
        P = max;
        if (!valuesOnly) {
            xChartMin = 0f;
            ah = K.l() - 1;
        }
    }

    /** Draws the highlights. */
    protected abstract void b();

    /** Draws the data. */
    protected abstract void c();

    /** Draws the values. */
    protected abstract void e();

    /** Draws what goes over the data (circles, ...). */
    protected abstract void f();

    /** Turns value points (x index, value) into pixels, in place. */
    protected void a(float[] pts) {
        valueToPixel.mapPoints(pts);
    }

    /** Turns a path in values into pixels. */
    protected void a(Path path) {
        path.transform(valueToPixel);
    }

    /** The entries' pixel positions, x and y in turn; values are scaled by the y phase. */
    protected float[] a(ArrayList<? extends m> entries) {
        float[] pts = new float[entries.size() * 2];
        for (int i = 0; i < entries.size(); i++) {
            pts[i * 2] = entries.get(i).f();
            pts[i * 2 + 1] = entries.get(i).a() * aw;
        }
        a(pts);
        return pts;
    }

    /** Turns a rectangle in values into pixels, in place. */
    protected void a(RectF rect) {
        valueToPixel.mapRect(rect);
    }

    /** Whether this pixel x lies right of the content area. */
    protected boolean b(float x) {
        return x > content.right + 1f;
    }

    /** Whether this pixel x lies left of the content area. */
    protected boolean c(float x) {
        return x < content.left - 1f;
    }

    /** Whether this pixel y lies above the content area. */
    protected boolean d(float y) {
        return y < content.top - 1f;
    }

    /** Whether this pixel y lies below the content area. */
    protected boolean e(float y) {
        return y > content.bottom + 1f;
    }

    /** Replaces one of the chart's paints: 4 data, 5 values, 6 highlight, 7 grid. */
    public void setPaint(Paint p, int which) {
        switch (which) {
            case 4:
                Z = p;
                break;
            case 5:
                W = p;
                break;
            case 6:
                T = p;
                break;
            case 7:
                gridPaint = p;
                break;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        N = canvas;
        if (K == null || K.c() == 0) {
            labelPaint.setColor(xAxis.getTextColor());
            canvas.drawText("No chart data available.", getPaddingLeft() + 4f,
                    getHeight() / 2f, labelPaint);
            return;
        }
        prepareContent();
        if (drawGridBackground) {
            canvas.drawRect(content, gridBackgroundPaint);
        }
        drawGridAndLabels(canvas);
        if (drawBorder) {
            canvas.drawRect(content, borderPaint);
        }
        int saved = canvas.save();
        canvas.clipRect(content);
        c();
        canvas.restoreToCount(saved);
        f();
        if (highlightEnabled && at != null) {
            b();
        }
        if (anyValuesDrawn()) {
            e();
        }
        if (description != null && description.length() > 0) {
            canvas.drawText(description, getWidth() - getPaddingRight() - 4f,
                    getHeight() - getPaddingBottom() - 4f, descriptionPaint);
        }
    }

    private boolean anyValuesDrawn() {
        for (DataSet set : K.k()) {
            if (set.isDrawValuesEnabled()) {
                W.setColor(set.getValueTextColor());
                return true;
            }
        }
        return false;
    }

    /** The content area inside the labels and the matrix from values to its pixels. */
    private void prepareContent() {
        float density = getResources().getDisplayMetrics().density;
        float left = getPaddingLeft() + 8f * density;
        float top = getPaddingTop() + 12f * density;
        float right = getWidth() - getPaddingRight() - 8f * density;
        float bottom = getHeight() - getPaddingBottom() - 4f * density;
        if (axisLeft.isDrawLabelsEnabled()) {
            left += Math.max(labelPaint.measureText(F.format(P)), labelPaint.measureText(F.format(O)))
                    + 4f * density;
        }
        if (xAxis.isDrawLabelsEnabled()) {
            bottom -= labelPaint.getTextSize() + 4f * density;
        }
        content.set(left, top, Math.max(left + 1f, right), Math.max(top + 1f, bottom));
        float xRange = ah > 0 ? ah : 1f;
        valueToPixel.reset();
        valueToPixel.postTranslate(-xChartMin, -O);
        valueToPixel.postScale(content.width() / xRange, -content.height() / (P - O));
        valueToPixel.postTranslate(content.left, content.bottom);
    }

    private void drawGridAndLabels(Canvas canvas) {
        gridPaint.setStrokeWidth(1f);
        int count = Math.max(2, axisLeft.getLabelCount());
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setColor(axisLeft.getTextColor());
        for (int i = 0; i < count; i++) {
            float value = O + (P - O) * i / (count - 1);
            float[] pt = {xChartMin, value};
            a(pt);
            if (axisLeft.isDrawGridLinesEnabled()) {
                canvas.drawLine(content.left, pt[1], content.right, pt[1], gridPaint);
            }
            if (axisLeft.isDrawLabelsEnabled()) {
                canvas.drawText(F.format(value), content.left - 4f, pt[1] + labelPaint.getTextSize() / 3f,
                        labelPaint);
            }
        }
        if (axisLeft.getZeroLineWidth() > 0 && O < 0 && P > 0) {
            float[] zero = {xChartMin, 0f};
            a(zero);
            gridPaint.setStrokeWidth(axisLeft.getZeroLineWidth());
            canvas.drawLine(content.left, zero[1], content.right, zero[1], gridPaint);
            gridPaint.setStrokeWidth(1f);
        }
        if (axisLeft.isDrawAxisLineEnabled()) {
            gridPaint.setStrokeWidth(axisLeft.getAxisLineWidth());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, gridPaint);
            gridPaint.setStrokeWidth(1f);
        }
        if (xAxis.isDrawAxisLineEnabled()) {
            gridPaint.setStrokeWidth(xAxis.getAxisLineWidth());
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, gridPaint);
            gridPaint.setStrokeWidth(1f);
        }
        List<String> xVals = K.getXVals();
        if (xVals.isEmpty()) return;
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(xAxis.getTextColor());
        float widest = 0;
        for (String label : xVals) {
            widest = Math.max(widest, labelPaint.measureText(label));
        }
        float space = widest + xAxis.getSpaceBetweenLabels() * labelPaint.measureText("h");
        float perIndex = content.width() / (ah > 0 ? ah : 1f);
        int step = Math.max(1, (int) Math.ceil(space / Math.max(perIndex, 1f)));
        for (int i = 0; i < xVals.size(); i += step) {
            float[] pt = {i, O};
            a(pt);
            if (xAxis.isDrawGridLinesEnabled()) {
                canvas.drawLine(pt[0], content.top, pt[0], content.bottom, gridPaint);
            }
            if (xAxis.isDrawLabelsEnabled()) {
                canvas.drawText(xVals.get(i), pt[0], content.bottom + labelPaint.getTextSize() + 2f, labelPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || K == null || K.c() == 0) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE
                && action != MotionEvent.ACTION_UP) {
            return true;
        }
        if (!highlightEnabled) {
            return true;
        }
        prepareContent();
        Matrix pixelToValue = new Matrix();
        valueToPixel.invert(pixelToValue);
        float[] pt = {event.getX(), event.getY()};
        pixelToValue.mapPoints(pt);
        int xIndex = Math.round(pt[0]);
        for (int i = 0; i < K.c(); i++) {
            m e = K.a(i).getEntryForXIndex(xIndex);
            if (e != null) {
                Highlight h = new Highlight(xIndex, i);
                at = new b_2[] {h};
                invalidate();
                if (selectionListener != null) selectionListener.a(e, i);
                if (valueSelectedListener != null) valueSelectedListener.onValueSelected((Entry) e, i, h);
                return true;
            }
        }
        at = null;
        invalidate();
        if (valueSelectedListener != null) valueSelectedListener.onNothingSelected();
        return true;
    }

    // ---- data

    public void setData(D data) {
        K = data;
        L = data;
        at = null;
        a(false);
        invalidate();
    }

    public D getData() {
        return K;
    }

    /** Takes in changed entries: the ranges are worked out again. */
    public void notifyDataSetChanged() {
        a(false);
        invalidate();
    }

    // ---- highlighting and selection

    /** Highlights a value and tells the 1.x listener, as a touch would (1.x). */
    public void a(b_2 h) {
        m e = (h == null || K == null || h.a() >= K.c()) ? null : K.a(h.a()).getEntryForXIndex(h.b());
        at = e == null ? null : new b_2[] {h};
        invalidate();
        if (e != null && selectionListener != null) {
            selectionListener.a(e, h.a());
        }
    }

    /** Highlights a value without telling the listeners (2.2). */
    public void highlightValue(Highlight h) {
        at = h == null ? null : new b_2[] {h};
        invalidate();
    }

    public void setOnChartValueSelectedListener(a_2 listener) {
        selectionListener = listener;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        valueSelectedListener = listener;
    }

    public void setHighlightEnabled(boolean enabled) {
        highlightEnabled = enabled;
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    // ---- animation

    /** Grows the values from 0 over this many milliseconds (1.x). */
    public void a(int durationMillis) {
        animatePhases(0, durationMillis);
    }

    public void animateXY(int xDurationMillis, int yDurationMillis) {
        animatePhases(xDurationMillis, yDurationMillis);
    }

    private void animatePhases(int xDurationMillis, int yDurationMillis) {
        if (xDurationMillis > 0) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(xDurationMillis);
            animator.addUpdateListener(animation -> {
                ax = (Float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
        if (yDurationMillis > 0) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(yDurationMillis);
            animator.addUpdateListener(animation -> {
                aw = (Float) animation.getAnimatedValue();
                invalidate();
            });
            animator.start();
        }
    }

    // ---- axes, grid and style

    public XAxis getXAxis() {
        return xAxis;
    }

    /** The x axis (1.x name). */
    public XAxis getXLabels() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    /** The right axis; this replacement draws the left one only. */
    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setDrawLegend(boolean enabled) {
        legend.setEnabled(enabled);
    }

    public void setDrawXLabels(boolean enabled) {
        xAxis.setDrawLabels(enabled);
    }

    public void setDrawYLabels(boolean enabled) {
        axisLeft.setDrawLabels(enabled);
    }

    public void setDrawVerticalGrid(boolean enabled) {
        xAxis.setDrawGridLines(enabled);
    }

    public void setDrawHorizontalGrid(boolean enabled) {
        axisLeft.setDrawGridLines(enabled);
    }

    public void setGridColor(int color) {
        gridPaint.setColor(color);
    }

    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
    }

    public void setDrawBorder(boolean enabled) {
        drawBorder = enabled;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /** Whether values are drawn (1.x). */
    public void setDrawYValues(boolean enabled) {
        am = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        c_4 = count;
    }

    public void setStartAtZero(boolean enabled) {
        startAtZero = enabled;
        a(true);
    }

    /** Fixes the y range from min to max. */
    public void setYRange(float min, float max, boolean invalidate) {
        customYRange = true;
        customYMin = min;
        customYMax = max;
        a(true);
        if (invalidate) {
            invalidate();
        }
    }

    // The chart neither drags nor zooms: these switches have nothing to switch.

    public void setDragScaleEnabled(boolean enabled) {
    }

    /**
     * MPAndroidChart zooms on a double tap by default; here this call changes nothing.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public void setScaleXEnabled(boolean enabled) {
    }

    public void setScaleYEnabled(boolean enabled) {
    }
}
