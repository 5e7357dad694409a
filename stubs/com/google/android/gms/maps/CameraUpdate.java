// Stand-in for Google Play services' maps CameraUpdate (not available here): a move of the camera,
// worked out against the camera it starts from.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    // A NaN zoom keeps the current one; with bounds, target and zoom come from the bounds.
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    // width and height: the pixels of the view left inside the map's padding.
    CameraPosition apply(CameraPosition current, int width, int height) {
        LatLng newTarget = target;
        float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
        if (bounds != null) {
            // Centre and fit the box in Mercator units, as the map draws it.
            double west = Projection.x(bounds.southwest.longitude);
            double east = Projection.x(bounds.northeast.longitude);
            if (east < west) {
                east += 1.0;
            }
            double north = Projection.y(bounds.northeast.latitude);
            double south = Projection.y(bounds.southwest.latitude);
            newTarget = new LatLng(Projection.latitude((north + south) / 2.0),
                    Projection.longitude((west + east) / 2.0));
            double fitWidth = Math.max(1, width - 2 * padding) / (Projection.worldPixels(0) * (east - west));
            double fitHeight = Math.max(1, height - 2 * padding) / (Projection.worldPixels(0) * (south - north));
            // A hair below the exact fit, so that float rounding keeps the whole box in view.
            newZoom = (float) (Math.log(Math.min(fitWidth, fitHeight)) / Math.log(2.0) - 1e-5);
        }
        newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        return new CameraPosition.Builder().target(newTarget).zoom(newZoom).build();
    }
}
