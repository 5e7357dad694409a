// Stand-in for Google Play services' maps Projection (not available here): Web Mercator over
// 256dp tiles, for a map view of GoogleMap.WIDTH x GoogleMap.HEIGHT pixels. Like the real one it
// describes the camera it was taken from.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double TILE_PIXELS = 256 * GoogleMap.DENSITY;

    private final VisibleRegion visibleRegion;

    Projection(CameraPosition camera) {
        double world = worldPixels(camera.zoom);
        double halfWidth = GoogleMap.WIDTH / 2.0 / world;
        double halfHeight = GoogleMap.HEIGHT / 2.0 / world;
        double x = x(camera.target.longitude);
        double y = y(camera.target.latitude);
        double north = latitude(Math.max(0.0, y - halfHeight));
        double south = latitude(Math.min(1.0, y + halfHeight));
        double west = -180.0;
        double east = 179.999999;
        if (halfWidth < 0.5) {
            west = longitude(x - halfWidth);
            east = longitude(x + halfWidth);
        }
        visibleRegion = new VisibleRegion(new LatLngBounds(new LatLng(south, west), new LatLng(north, east)));
    }

    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }

    // Width of the whole world in pixels at this zoom.
    static double worldPixels(float zoom) {
        return TILE_PIXELS * Math.pow(2.0, zoom);
    }

    // Longitude to 0 (180 W) .. 1 (180 E).
    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    // Latitude to 0 (north edge) .. 1 (south edge).
    static double y(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitude(double y) {
        return 90.0 - Math.toDegrees(2.0 * Math.atan(Math.exp((y - 0.5) * 2.0 * Math.PI)));
    }
}
