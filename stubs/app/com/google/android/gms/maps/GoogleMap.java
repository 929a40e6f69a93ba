// Stand-in for Google Play services maps (Robolectric has none): keeps the markers, lines and camera it is given and draws them on its MapFragment's view.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** a() and a(CameraUpdate) are clear and moveCamera under the watch flow's obfuscated names. */
public class GoogleMap {

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Polyline> polylines = new ArrayList<Polyline>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnCameraChangeListener cameraChangeListener;
    private View surface;

    GoogleMap() {
    }

    /** The view the map is drawn on (its MapFragment's). */
    void attach(View surface) {
        this.surface = surface;
    }

    private void redraw() {
        if (surface != null) {
            surface.invalidate();
        }
    }

    /** Removes every marker and line. */
    public void clear() {
        markers.clear();
        polylines.clear();
        redraw();
    }

    /** clear. */
    public void a() {
        clear();
    }

    /** Moves the camera at once; the camera change listener hears of it afterwards, on the main thread. */
    public void moveCamera(CameraUpdate update) {
        int width = surface != null ? surface.getWidth() : 0;
        int height = surface != null ? surface.getHeight() : 0;
        camera = update.apply(camera, width, height);
        redraw();
        final CameraPosition moved = camera;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) {
                    cameraChangeListener.onCameraChange(moved);
                }
            }
        });
    }

    /** moveCamera. */
    public void a(CameraUpdate update) {
        moveCamera(update);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options, new Runnable() {
            @Override
            public void run() {
                redraw();
            }
        });
        polylines.add(line);
        redraw();
        return line;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /** A picture of the map as drawn now, handed over on the main thread. */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                int width = surface != null ? Math.max(1, surface.getWidth()) : 1;
                int height = surface != null ? Math.max(1, surface.getHeight()) : 1;
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (surface != null) {
                    // The picture shows only the background, lines and markers, without the map
                    // tiles Google Maps captures.
                    surface.draw(new Canvas(bitmap));
                }
                callback.onSnapshotReady(bitmap);
            }
        });
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** The markers on the map, for the screens' tests. */
    public List<Marker> getMarkers() {
        return markers;
    }

    /** The lines on the map, for the screens' tests. */
    public List<Polyline> getPolylines() {
        return polylines;
    }
}
