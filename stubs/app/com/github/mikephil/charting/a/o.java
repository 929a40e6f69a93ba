// Charting replacement (MPAndroidChart is not served): the 1.x members the watch screens call, under the obfuscated names they use.
package com.github.mikephil.charting.a;

import java.util.ArrayList;

/** LineDataSet. */
public class o extends DataSet<m> {
    private int fillColor;
    private float lineWidth = 1f;
    private boolean drawCircles = true;
    private float circleSize = 4f;
    private int circleColor = 0xff20bec6;

    public o(ArrayList<m> entries, String label) {
        super(entries, label);
    }

    /** setFillColor */
    public void e(int color) {
        fillColor = color;
    }

    /** setLineWidth */
    public void b(float width) {
        lineWidth = width;
    }

    /** setDrawCircles */
    public void a(boolean draw) {
        drawCircles = draw;
    }

    /** setCircleSize */
    public void a(float size) {
        circleSize = size;
    }

    /** setColor */
    public void g(int color) {
        colors = new int[] { color };
    }

    /** setCircleColor */
    public void b(int color) {
        circleColor = color;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public boolean isDrawCircles() {
        return drawCircles;
    }

    public float getCircleSize() {
        return circleSize;
    }

    public int getCircleColor() {
        return circleColor;
    }
}
