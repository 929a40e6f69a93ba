// Stand-in for Google Play services maps (Robolectric has none): a move of the camera, to a position or to fit a box.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    private final LatLng target;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, LatLngBounds bounds, int padding) {
        this.target = target;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * The camera after this move on a map of this size in pixels: a position keeps the zoom; a box is centred
     * with the largest zoom that shows all of it inside the padding (the zoom stays while the map has no size).
     */
    CameraPosition apply(CameraPosition current, int width, int height) {
        if (bounds == null) {
            return new CameraPosition(target, current.zoom);
        }
        float zoom = current.zoom;
        int w = width - 2 * padding;
        int h = height - 2 * padding;
        // A map with no size keeps the zoom here; Google Maps throws for this update instead.
        if (w > 0 && h > 0) {
            double lngSpan = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
            double latSpan = MapProjection.mercatorY(bounds.northeast.latitude)
                    - MapProjection.mercatorY(bounds.southwest.latitude);
            double zoomLng = lngSpan > 0 ? log2(w / (MapProjection.TILE_SIZE * lngSpan)) : MAX_ZOOM;
            double zoomLat = latSpan > 0 ? log2(h / (MapProjection.TILE_SIZE * latSpan)) : MAX_ZOOM;
            zoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomLng, zoomLat)));
        }
        return new CameraPosition(bounds.getCenter(), zoom);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
