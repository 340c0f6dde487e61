// Stand-in for Google Play services maps: Web Mercator between positions and the map view's
// pixels, around the camera's target at the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    private double worldSize() {
        return 256 * Math.pow(2, map.zoom) * map.view.getResources().getDisplayMetrics().density;
    }

    private PointF world(LatLng latLng) {
        double sin = Math.sin(Math.toRadians(latLng.latitude));
        double x = (latLng.longitude + 180) / 360;
        double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        return new PointF((float) (x * worldSize()), (float) (y * worldSize()));
    }

    /**
     * Ignores tilt and bearing, which the real projection takes into account; the camera here has
     * neither.
     */
    public Point toScreenLocation(LatLng location) {
        PointF point = world(location);
        PointF centre = world(map.target);
        return new Point(Math.round(point.x - centre.x + map.view.getWidth() / 2f),
                Math.round(point.y - centre.y + map.view.getHeight() / 2f));
    }

    public LatLng fromScreenLocation(Point point) {
        PointF centre = world(map.target);
        double x = (point.x - map.view.getWidth() / 2f + centre.x) / worldSize();
        double y = (point.y - map.view.getHeight() / 2f + centre.y) / worldSize();
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(latitude, x * 360 - 180);
    }
}
