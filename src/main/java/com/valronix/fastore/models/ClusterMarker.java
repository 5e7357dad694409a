/*
 * Clustering item for a Google Maps cluster manager. It reports its position and carries an id
 * plus a MarkerOptions built once with position, title and snippet. setMarkerIcon changes that
 * same options object, so an icon set after a marker was made from it does not reach that marker.
 */
package com.valronix.fastore.models;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;

public class ClusterMarker implements ClusterItem {
    private LatLng position;
    private String markerId;
    private MarkerOptions markerOptions;

    @Override
    public LatLng getPosition() {
        return position;
    }

    public ClusterMarker(String id, LatLng position, String title, String snippet) {
        this.position = position;
        markerId = id;
        markerOptions = new MarkerOptions()
                .position(position)
                .title(title)
                .snippet(snippet);

    }

    public void setMarkerIcon(Bitmap bitmap) {
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
    }

    public String getMarkerId() {
        return markerId;
    }

    /**
     * Returns the live object, not a copy, so any change to it stays here.
     */
    public MarkerOptions getMarkerOptions() {
        return markerOptions;
    }
}
