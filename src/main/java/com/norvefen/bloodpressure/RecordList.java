/*
 * Collects track points in the order they are added, and hands out the list itself to callers.
 */
package com.norvefen.bloodpressure;

import java.util.ArrayList;

public class RecordList {
    private ArrayList<TrackPoint> points = new ArrayList<>();

    /**
     * The live list is returned, so changes a caller makes to it change this record list too.
     */
    public ArrayList<TrackPoint> getPoints() {
        return points;
    }

    public void addPoint(TrackPoint point) {
        points.add(point);
    }
}
