// Stand-in for Google Play services maps (Robolectric has none): a line on the map; a(float) is setWidth under the watch flow's obfuscated name.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;
    private final int color;
    private float width = 10f;
    private final Runnable changed;

    public Polyline(PolylineOptions options, Runnable changed) {
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.color = options.getColor();
        this.changed = changed;
    }

    public void setWidth(float width) {
        this.width = width;
        changed.run();
    }

    /** setWidth. */
    public void a(float width) {
        setWidth(width);
    }

    public float getWidth() {
        return width;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }
}
