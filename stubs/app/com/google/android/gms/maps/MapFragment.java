// Stand-in for Google Play services maps (Robolectric has none): the fragment showing a GoogleMap; its view draws the map's lines and markers (no tiles).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext(), map);
        map.attach(surface);
        return surface;
    }

    /** Hands the map over on the main thread. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    private static final class MapSurface extends View {

        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapSurface(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(229, 227, 223));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            paint.setStyle(Paint.Style.STROKE);
            for (Polyline line : map.getPolylines()) {
                Path path = new Path();
                for (int i = 0; i < line.getPoints().size(); i++) {
                    float[] p = pixel(line.getPoints().get(i));
                    if (i == 0) path.moveTo(p[0], p[1]);
                    else path.lineTo(p[0], p[1]);
                }
                paint.setColor(line.getColor());
                paint.setStrokeWidth(line.getWidth());
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            float radius = 6f * getResources().getDisplayMetrics().density;
            for (Marker marker : map.getMarkers()) {
                float[] p = pixel(marker.getPosition());
                paint.setColor(Color.HSVToColor(new float[] {marker.getIcon().getHue(), 1f, 1f}));
                // Each marker is a filled circle of 6 dp radius in its icon's hue, lifted by that
                // radius so its bottom touches the position, where the library draws the pin image
                // anchored at its bottom centre.
                canvas.drawCircle(p[0], p[1] - radius, radius, paint);
            }
        }

        private float[] pixel(LatLng point) {
            return MapProjection.toPixel(point, map.getCameraPosition(), getWidth(), getHeight());
        }
    }
}
