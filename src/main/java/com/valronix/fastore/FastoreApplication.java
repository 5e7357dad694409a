/*
 * Application start-up installs MultiDex, initializes the VK SDK and AppFacade, and starts
 * RefreshService. It also keeps the most recent location and posts a LocationUpdateEvent on the
 * AppFacade bus whenever that location is set.
 */
package com.valronix.fastore;

import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.maps.model.LatLng;
import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.events.LocationUpdateEvent;
import com.vk.sdk.VKSdk;

public class FastoreApplication extends MultiDexApplication{

    private LatLng location;

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this);
        VKSdk.initialize(this);
        AppFacade.initialize(this);
        RefreshService.startMe(this);
    }

    /**
     * When no location is stored, falls back to LocationHelper's current location; the result
     * stays null while LocationHelper has no instance.
     */
    public LatLng getLocation() {
        if (location == null && LocationHelper.getInstance() != null) {
            location = LocationHelper.getInstance().getLocation();
        }
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
        AppFacade.getInstance().getBus().post(new LocationUpdateEvent());
    }
}
