/*
 * Checks how a device location fix reaches the application. Each test sets location permission and
 * providers through Robolectric shadows, then launches NewsActivity through the package's launch
 * intent. The Updates subscriber, registered on the app bus before each test, counts
 * LocationUpdateEvents. Results are read from that count and from FastoreApplication.getLocation.
 * The cases are: a fix present at launch, a fix picked up by LocationService after launch, the
 * location settings offered once access is granted with GPS off, and the user's home location used
 * when there is no fix.
 */
package com.valronix.fastore;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.maps.model.LatLng;
import com.squareup.otto.Subscribe;
import com.valronix.fastore.events.LocationUpdateEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9 and 21, and LocationService: the device's location reaches the app. */
public class LocationTest extends AppTestCase {

    /** Counts the LocationUpdateEvents the app posts. */
    public static class Updates {
        /**
         * Read directly by the tests. It starts at zero because JUnit builds a new test object,
         * and with it a new Updates, for each test.
         */
        int count;

        @Subscribe
        public void on(LocationUpdateEvent event) {
            count++;
        }
    }

    private final Updates updates = new Updates();

    @Before
    public void listen() {
        // Registering in @Before makes the subscriber hear events posted during launch.
        AppFacade.getInstance().getBus().register(updates);
    }

    @Test
    public void launchBringsTheDevicesFixToTheApp() {
        deviceAt(61.71, 42.11);
        launch();
        // Exactly one event: a second update would show the fix was delivered twice.
        assertEquals(1, updates.count);
        assertEquals(new LatLng(61.71, 42.11), application().getLocation());
    }

    @Test
    public void locationServiceStartedByTheScreensFetchesTheFix() {
        locationOn(true);
        launch();
        // GPS is on but no fix exists yet, so launch must post nothing.
        assertEquals("no fix yet", 0, updates.count);

        // The fix appears only after launch, so only a service the screens started can deliver it.
        deviceAt(61.72, 42.12);
        List<Service> services = runStartedServices();
        boolean started = false;
        for (Service service : services) {
            // |= keeps any earlier true, so started says whether any of the run services was a
            // LocationService.
            started |= service instanceof LocationService;
        }
        assertTrue("LocationService started", started);
        assertEquals(1, updates.count);
        assertEquals(new LatLng(61.72, 42.12), application().getLocation());
    }

    @Test
    public void withLocationOffTheSettingsAreOfferedWhenAccessIsGranted() {
        locationOn(false);
        NewsActivity activity = launch();
        ShadowActivity screen = shadowOf(activity);
        // locationOn(false) granted nothing, so the screen asks for fine location first.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, screen.getLastRequestedPermission().requestedPermissions[0]);
        assertNull("not before access is granted", screen.getLastIntentSenderRequest());

        // The grant is set in the shadow before the result callback, so a permission check made
        // inside the callback sees access as granted.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(screen.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // With access granted but every provider off, the screen asks the user through an
        // IntentSender. Sending it must start the system location settings.
        ShadowActivity.IntentSenderRequest dialog = screen.getLastIntentSenderRequest();
        assertEquals(0, dialog.requestCode);
        dialog.send();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, screen.getNextStartedActivity().getAction());
    }

    @Test
    public void withoutAFixTheUsersHomeIsTheLocation() throws Exception {
        final String email = "home" + System.nanoTime() + "@example.com";
        // homeLocation is sent as a two-item array. The LatLng expected below puts its first item
        // first and its second item second.
        new Seed(server.url()).user(email, "secret1", "Hana").bearer("PATCH", "api/users/me",
                new JSONObject().put("homeLocation", new JSONArray().put(61.73).put(42.13)).toString());
        signIn(email, "secret1", false);
        // The signed-in user loads asynchronously, so the test waits until its home location is
        // present before launching.
        waitFor("the user loaded", new Condition() {
            @Override
            public boolean met() {
                return AppFacade.getInstance().getCurrentUser().getHomeLocation() != null;
            }
        });
        // GPS on with no fix leaves the home location as the only source.
        locationOn(true);
        launch();
        assertEquals(1, updates.count);
        assertEquals(new LatLng(61.73, 42.13), application().getLocation());
    }

    /** Location access granted, the GPS on or off, and no fix. */
    private static void locationOn(boolean on) {
        if (on) {
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is always disabled, so GPS is the only provider. With on false, no
        // provider is enabled at all.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private static NewsActivity launch() {
        // The package's launch intent. Building it as NewsActivity assumes that is the launcher
        // screen.
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, launcher).setup().get();
        idle();
        return activity;
    }

    private static FastoreApplication application() {
        // The cast holds only while the manifest names FastoreApplication as the application
        // class.
        return (FastoreApplication) app();
    }
}
