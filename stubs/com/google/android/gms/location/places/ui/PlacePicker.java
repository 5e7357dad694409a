// Stand-in for Google Play services' PlacePicker (not available here). The picker screen is the
// host's part: it gets the intent built here (bounds in EXTRA_BOUNDS as south, west, north, east)
// and answers with the chosen town's id in EXTRA_PLACE_ID.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Towns;
import com.google.android.gms.maps.model.LatLngBounds;

public class PlacePicker {
    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_BOUNDS = "com.google.android.gms.location.places.ui.BOUNDS";
    public static final String EXTRA_PLACE_ID = "com.google.android.gms.location.places.ui.PLACE_ID";

    public static Place getPlace(Context context, Intent intent) {
        return Towns.find(intent.getStringExtra(EXTRA_PLACE_ID));
    }

    public static class IntentBuilder {
        private LatLngBounds bounds;

        public IntentBuilder setLatLngBounds(LatLngBounds bounds) {
            this.bounds = bounds;
            return this;
        }

        public Intent build(Activity activity) {
            Intent intent = new Intent(ACTION_PICK_PLACE);
            if (bounds != null) {
                intent.putExtra(EXTRA_BOUNDS, new double[]{bounds.southwest.latitude, bounds.southwest.longitude,
                        bounds.northeast.latitude, bounds.northeast.longitude});
            }
            return intent;
        }
    }
}
