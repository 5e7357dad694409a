// Stand-in for Google Play services' GeoDataApi (not available here): looks places up in Towns.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GeoDataApi {
    private static final int MAX_PREDICTIONS = 5;

    GeoDataApi() {
    }

    // Towns whose "name, country" starts with the typed text, ignoring case. As in the real API the
    // bounds only bias the answer: towns inside them come first.
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        String text = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        List<AutocompletePrediction> inside = new ArrayList<>();
        List<AutocompletePrediction> outside = new ArrayList<>();
        if (!text.isEmpty()) {
            for (Towns.Town town : Towns.ALL) {
                if (town.address.toLowerCase(Locale.ROOT).startsWith(text)) {
                    if (bounds != null && bounds.contains(town.latLng)) {
                        inside.add(town);
                    } else {
                        outside.add(town);
                    }
                }
            }
        }
        inside.addAll(outside);
        List<AutocompletePrediction> predictions = inside.subList(0, Math.min(MAX_PREDICTIONS, inside.size()));
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(CommonStatusCodes.SUCCESS), predictions));
    }

    // The towns with these ids, in the order asked; unknown ids are left out, and when none is
    // known the status is an error.
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String id : placeIds) {
            Place place = Towns.find(id);
            if (place != null) {
                places.add(place);
            }
        }
        Status status = new Status(places.isEmpty() ? CommonStatusCodes.ERROR : CommonStatusCodes.SUCCESS);
        return new PendingResult<>(new PlaceBuffer(status, places));
    }
}
