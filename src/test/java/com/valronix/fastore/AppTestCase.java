package com.valronix.fastore;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.TipHelper;
import com.valronix.fastore.models.Auth;
import com.valronix.fastore.network.AmazonHelper;
import com.valronix.fastore.network.ClassicAuth;
import com.valronix.fastore.network.Networking;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric against the REST server stand-in on loopback. The test does the
 * host's part: it grants permissions, sets the device location, creates the services that the app
 * starts, and ends the "process" after each test by clearing the app's static state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected static StubServer server;
    private static File regions;

    public interface Condition {
        boolean met();
    }

    /**
     * Each Robolectric sandbox (one per graphics mode) has its own server; the settings are the
     * JVM's, so each test class points them at its sandbox's server.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(0);
            regions = File.createTempFile("regions", ".xml");
            FileWriter writer = new FileWriter(regions);
            writer.write("<XmlFile><Regions><Region><Name>eu-west-1</Name><Domain>amazonaws.com</Domain>"
                    + endpoint("s3") + endpoint("cognito-identity") + "</Region></Regions></XmlFile>");
            writer.close();
        }
        System.setProperty("fastore.server.url", server.url());
        System.setProperty("fastore.files.url", server.filesUrl());
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.getPath());
    }

    private static String endpoint(String service) {
        return "<Endpoint><ServiceName>" + service + "</ServiceName><Http>true</Http><Https>true</Https>"
                + "<Hostname>" + server.awsHost() + "</Hostname></Endpoint>";
    }

    /** The process ends: the app's singletons go with it. */
    @After
    public void endProcess() throws Exception {
        // Requests still in flight die with the process: their answers, and requests that their
        // answers start, must not reach the next test.
        Field networking = Networking.class.getDeclaredField("instance");
        networking.setAccessible(true);
        if (networking.get(null) != null) {
            final okhttp3.Dispatcher dispatcher = Networking.getInstance().getClient().dispatcher();
            waitFor("cancelled requests", new Condition() {
                @Override
                public boolean met() {
                    dispatcher.cancelAll();
                    idle();
                    return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
                }
            });
        }
        clearStatics(AppFacade.class, Networking.class, RefreshService.class, LocationService.class,
                LocationHelper.class, TipHelper.class, AmazonHelper.class);
    }

    private static void clearStatics(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
    }

    /** Signs the app in through its own Auth.login and waits until the user (and seller) loaded. */
    protected static void signIn(String email, String password, final boolean seller) {
        final AppError[] failed = new AppError[1];
        Auth.login(new ClassicAuth(email, password), new Callback<Auth, AppError>() {
            @Override
            public void onCompleted(Auth result) {
            }

            @Override
            public void onError(AppError error) {
                failed[0] = error;
            }
        });
        waitFor("signed in", new Condition() {
            @Override
            public boolean met() {
                if (failed[0] != null) {
                    throw new AssertionError(failed[0]);
                }
                AppFacade facade = AppFacade.getInstance();
                return facade.getCurrentUser().getId() != null && (!seller || facade.getCurrentSeller() != null);
            }
        });
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.met()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper until no request of the app is running or waiting and their answers ran. */
    protected static void waitForAnswers(String what) {
        final okhttp3.Dispatcher dispatcher = Networking.getInstance().getClient().dispatcher();
        waitFor(what, new Condition() {
            @Override
            public boolean met() {
                return dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0;
            }
        });
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device has a fix at the given point and the user granted location access. */
    protected static void deviceAt(double lat, double lng) {
        ShadowApplication shadowApp = shadowOf(app());
        shadowApp.grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** Android creates the services the app started; Robolectric only records them. */
    @SuppressWarnings("unchecked")
    protected static List<Service> runStartedServices() {
        List<Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> c = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                Service service = Robolectric.buildService(c, intent).create().startCommand(0, 1).get();
                started.add(service);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return started;
    }

    /** The texts a person sees on the screen, in layout order. */
    protected static List<String> shownTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}
