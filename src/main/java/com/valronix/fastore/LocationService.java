/*
 * Starts a background service that requests the device location once it is started and then
 * registers itself on the app event bus. Callers must call initialize with an activity before
 * startLocationService, because the start request needs that stored activity. onStartCommand sets
 * up the shared facade and location helper before asking for a location.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.valronix.fastore.common.LocationHelper;

public class LocationService extends Service  {

    private static final String TAG = "LocationService";
    public static LocationService instance;
    private static Activity activity;

    /**
     * Only the first call stores the activity; later calls keep the first activity even if a
     * different one is passed.
     */
    public static void initialize(Activity activity) {
        if (instance == null) {
            instance = new LocationService();
            LocationService.activity = activity;
        }
    }

    /**
     * Does nothing until initialize has run, since the intent is built from the stored activity.
     */
    public static void startLocationService() {
        if (instance != null) {
            Intent serviceIntent = new Intent(activity, LocationService.class);
            activity.startService(serviceIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppFacade.initialize(this);
        // The location helper gets the stored activity rather than this service, so it depends on
        // initialize having been called earlier.
        LocationHelper.initialize(activity);
        LocationHelper.getInstance().getLocation();
        try {
            AppFacade.getInstance().getBus().register(this);
        } catch (Exception e) {
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
