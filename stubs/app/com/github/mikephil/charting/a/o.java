// Part of the small replacement for MPAndroidChart (not served): a line data set (the 1.x name the watch flow and LineChart use).
package com.github.mikephil.charting.a;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import java.util.ArrayList;
import java.util.List;

public class o extends DataSet {

    protected float circleSize = 4f;
    protected ArrayList<Integer> circleColors = new ArrayList<Integer>();
    protected boolean drawCircles = true;
    protected boolean drawCubic = false;
    protected float cubicIntensity = 0.2f;
    protected float lineWidth = 1f;
    protected DashPathEffect dashPathEffect = null;
    protected boolean drawFilled = false;
    protected int fillColor = Color.rgb(140, 234, 255);
    protected int fillAlpha = 85;
    protected int highlightColor = Color.rgb(255, 187, 115);

    public o(List<? extends m> yVals, String label) {
        super(yVals, label);
        circleColors.add(Color.rgb(140, 234, 255));
    }

    /** The line width. */
    public float u() {
        return lineWidth;
    }

    /** The dash effect of the line, or null for a solid line. */
    public DashPathEffect d() {
        return dashPathEffect;
    }

    /** Whether the line is drawn as a cubic curve. */
    public boolean q() {
        return drawCubic;
    }

    /** The cubic curve's intensity. */
    public float b() {
        return cubicIntensity;
    }

    /** Whether the area under the line is filled. */
    public boolean v() {
        return drawFilled;
    }

    /** The fill colour. */
    public int s() {
        return fillColor;
    }

    /** The fill alpha, 0..255. */
    public int t() {
        return fillAlpha;
    }

    /** The circle radius. */
    public float c() {
        return circleSize;
    }

    /** Whether circles are drawn at the entries. */
    public boolean e() {
        return drawCircles;
    }

    /** The circle colour of the entry at this position. */
    public int a(int index) {
        return circleColors.get(index % circleColors.size());
    }

    /** The highlight colour. */
    public int f() {
        return highlightColor;
    }

    /** Sets the fill colour. */
    public void h(int color) {
        fillColor = color;
    }

    /** Sets the fill alpha, 0..255. */
    public void i(int alpha) {
        fillAlpha = alpha;
    }

    /** Sets the line width. */
    public void b(float width) {
        // Taken as pixels here; MPAndroidChart converts it from dp.
        lineWidth = width;
    }

    /** Sets whether the area under the line is filled. */
    public void a(boolean filled) {
        drawFilled = filled;
    }

    /** Sets the circle radius. */
    public void a(float size) {
        // Taken as pixels here; MPAndroidChart converts it from dp.
        circleSize = size;
    }

    /** Sets one circle colour for every entry. */
    public void g(int color) {
        circleColors = new ArrayList<Integer>();
        circleColors.add(color);
    }

    /** Sets the highlight colour. */
    public void b(int color) {
        highlightColor = color;
    }
}
