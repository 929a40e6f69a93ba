// Part of the small replacement for MPAndroidChart (not served): the x axis, labelled with the data's x values (1.x charts hand it out as getXLabels()).
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.l;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    /**
     * MPAndroidChart starts at TOP; this stub knows BOTTOM only.
     */
    private XAxisPosition position = XAxisPosition.BOTTOM;
    private int spaceBetweenLabels = 4;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    /** Sets the position (1.x name); BOTTOM is the one position there is. */
    public void a(l position) {
        if (position == l.BOTTOM) {
            this.position = XAxisPosition.BOTTOM;
        }
    }

    /** The least space between two labels, in characters. */
    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }
}
