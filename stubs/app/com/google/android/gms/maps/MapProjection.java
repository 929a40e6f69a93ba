// Stand-in for Google Play services maps (Robolectric has none): places positions on the map's pixels (Web Mercator, 256-pixel tiles).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

final class MapProjection {

    static final double TILE_SIZE = 256;

    /** The latitude's place on the world, 0 at the equator, in world widths (north up). */
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** The pixel of this position on a map of this size whose camera is this one. */
    static float[] toPixel(LatLng point, CameraPosition camera, int width, int height) {
        double world = TILE_SIZE * Math.pow(2, camera.zoom);
        double x = (point.longitude - camera.target.longitude) / 360.0 * world + width / 2.0;
        double y = (mercatorY(camera.target.latitude) - mercatorY(point.latitude)) * world + height / 2.0;
        return new float[] {(float) x, (float) y};
    }
}
