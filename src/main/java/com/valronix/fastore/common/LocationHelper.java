/*
 * Finds the device's position through Google Play services, with the signed-in user's home
 * location as a fallback, and turns place IDs into town names. A single shared instance is built
 * by initialize, which connects the API client. Once connected, onConnected checks location
 * settings, takes one location fix and pushes it to the application. getLocation serves the cached
 * position, and calculatedBounds and placeIdToName work on top of the same client. The location
 * and mapBounds fields are the state shared between calls.
 */
package com.valronix.fastore.common;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;
import com.valronix.fastore.AppFacade;
import com.valronix.fastore.FastoreApplication;
import com.valronix.fastore.models.Town;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Lint's permission check is silenced here; the location calls in onConnected and getLocation
 * catch SecurityException instead.
 */
@SuppressWarnings({"MissingPermission"})
public class LocationHelper implements
        GoogleApiClient.OnConnectionFailedListener,
        GoogleApiClient.ConnectionCallbacks
{
    private final static String TAG = "LocationHelper";
    private FastoreApplication application;
    private Activity activity;

    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    // Holds a real fix or the home location; once non-null, getLocation returns it without asking
    // the API again.
    private LatLng location;
    private LatLngBounds mapBounds;

    private static LocationHelper instance = null;

    // Only the first call builds the helper, so later calls from other activities keep the first
    // activity and its client; getInstance returns null until this has run.
    public static void initialize(Activity activity) {
        if (instance == null)
            instance = new LocationHelper(activity);
    }

    public static LocationHelper getInstance() {
        return instance;
    }

    private LocationHelper(final Activity activity) {
        // Clears the shared flag so the settings prompt in onConnected can appear once for this
        // helper.
        AppFacade.getInstance().setRequested(false);
        this.activity = activity;
        application = (FastoreApplication) activity.getApplication();
        googleApiClient = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();

        // Connecting is asynchronous; the result arrives later through onConnected or
        // onConnectionFailed.
        googleApiClient.connect();

        // Asks for high-accuracy updates every 1000 ms and accepts them as often as every 100 ms.
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(1000)
                .setFastestInterval(100);
    }

    public void reconnect() {
        if (googleApiClient != null) {
            googleApiClient.reconnect();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        LocationSettingsRequest.Builder builder =
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        // Marks location as required, which changes how the resulting settings dialog is
        // presented.
        builder.setAlwaysShow(true);

        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                // Because the flag lives in AppFacade and is only cleared by the constructor, only
                // the first settings result after construction is acted on; later reconnects never
                // prompt again.
                if (!AppFacade.getInstance().isRequested()) {
                    AppFacade.getInstance().setRequested(true);
                    Status status = locationSettingsResult.getStatus();
                    if (status.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                        try {
                            // Request code 0; the user's answer goes to the activity's
                            // onActivityResult. Other status codes are ignored.
                            status.startResolutionForResult(activity, 0);
                        } catch (IntentSender.SendIntentException e) {
                            Log.w(TAG, e);
                        }
                    }
                }
            }
        });

        // Keeps just the first non-null update: it unregisters itself, then stores and publishes
        // the position.
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location != null) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                    LocationHelper.this.location = createLatLng(location);
                    application.setLocation(LocationHelper.this.location);
                }
            }
        };

        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, locationListener);
            Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            // A last known fix, if present and nothing is stored yet, is used at once and the
            // pending updates are stopped.
            if (location != null && this.location == null) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, locationListener);
                this.location = createLatLng(location);
                application.setLocation(this.location);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "onConnected: location not found", e);
        }

        if (this.location == null) {
            // Falls back to getLocation, which retries the last known fix and then the user's home
            // location.
            instance.getLocation();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Reported, and retried after a pause rather than at once, since a failing connection
        // would fail again at once. A granted location permission reconnects too (DrawerActivity).
        Log.w(TAG, "onConnectionFailed: " + connectionResult.getErrorCode());
        // Runs reconnect on the main thread after 30000 ms, that is 30 seconds.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                reconnect();
            }
        }, 30000);
    }

    public LatLngBounds getMapBounds() {
        return mapBounds;
    }

    public void setMapBounds(LatLngBounds mapBounds) {
        this.mapBounds = mapBounds;
    }

    // Returns the cached position, or fills the cache from the last known fix, else from the
    // current user's home location, and reports the value to the application. Returns null when
    // none of these is available.
    public LatLng getLocation() {
        if (this.location == null) {
            Location location = null;

            try {
                location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            } catch (SecurityException e) {
                //Location permission may not be granted
            }

            if (location != null) {
                this.location = createLatLng(location);
                application.setLocation(this.location);
            } else if (AppFacade.getInstance() != null && AppFacade.getInstance().getCurrentUser() != null) {
                this.location = AppFacade.getInstance().getCurrentUser().getHomeLocation();
                if (this.location != null) {
                    application.setLocation(this.location);
                }
            }
        }

        return this.location;
    }

    private LatLng createLatLng(Location location) {
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    @SuppressWarnings({"SuspiciousNameCombination"})
    public static LatLngBounds calculatedBounds(double distanceFromCenterToCorner, LatLng center) {
        LatLng southwestCorner =
                SphericalUtil.computeOffset(center, distanceFromCenterToCorner * Math.sqrt(2.0), 225.0);
        LatLng northeastCorner =
                SphericalUtil.computeOffset(center, distanceFromCenterToCorner * Math.sqrt(2.0), 45.0);
        return new LatLngBounds(southwestCorner, northeastCorner);
    }

    // Sorts the towns, resolves their place IDs in one Places request, and calls back with a map
    // from place name to town count. The callback runs once on every path.
    public void placeIdToName(List<Town> towns, final Callback<LinkedHashMap<String, Integer>, AppError> callback) {
        // Sorts the caller's list in place, by count from highest to lowest: counts 3, 7, 5 become
        // 7, 5, 3.
        Collections.sort(towns, new Comparator<Town>() {
            @Override
            public int compare(Town one, Town two) {
                return two.getCount() - one.getCount();
            }
        });

        final LinkedHashMap<String, Integer> result = new LinkedHashMap<>(towns.size());
        LinkedHashMap<String, Integer> townMap = new LinkedHashMap<>(towns.size());
        final List<String> townsIdList = new ArrayList<>();

        // Towns with a null or empty ID are left out of both the request and the count map.
        for (Town town : towns) {
            String id = town.getId();
            if (id != null && !id.isEmpty()) {
                townsIdList.add(id);
                townMap.put(id, town.getCount());
            }
        }

        // With no usable IDs the callback gets null, not an empty map, and no request is made.
        if (townsIdList.size() == 0) {
            callback.onCompleted(null);
        } else {
            String[] array = townsIdList.toArray(new String[townsIdList.size()]);
            Places.GeoDataApi.getPlaceById(googleApiClient, array)
                    .setResultCallback(new ResultCallback<PlaceBuffer>() {
                        @Override
                        public void onResult(@NonNull PlaceBuffer places) {
                            // On a failed or empty result the callback still receives the map,
                            // which is then empty. Towns that share a name share one key; the
                            // later count overwrites the earlier one, and the key keeps its first
                            // position.
                            if (places.getStatus().isSuccess() && places.getCount() > 0) {
                                for (int i = 0; i < places.getCount(); i++) {
                                    Place place = places.get(i);
                                    result.put(place.getName().toString(), townMap.get(place.getId()));
                                }
                            } else {
                                Log.e(TAG, "Place not found");
                            }
                            // The buffer is released before the callback because only the copied
                            // map is handed on.
                            places.release();

                            callback.onCompleted(result);
                        }
                    });
        }
    }


}
