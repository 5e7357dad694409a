/*
 * Opens the sellers catalogue on its map tab and checks markers, clusters and the seller sheet
 * against sellers seeded on the server. findMap captures the tab's GoogleMap and reads the
 * ClusterManager the app installed as its marker-click listener. markers then polls until the
 * wanted number of cluster or single markers is actually on the map, and tap hands a marker to the
 * cluster manager as a tap on the map would. settle runs the main looper between steps so camera
 * moves and marker rendering finish. findMap must run before markers or tap, and again after the
 * screen restarts.
 */
package com.valronix.fastore;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The catalogue's map tab (jobs 48-52): the real android-maps-utils clustering on the map stand-in. */
public class SellerMapTest extends AppTestCase {

    /**
     * Both fields are set by findMap and replaced each time it runs.
     */
    private GoogleMap map;
    private ClusterManager<?> clusterManager;

    /** The map the map tab got, and the cluster manager the app set as the map's marker-click listener. */
    private void findMap(SellersActivity activity) throws Exception {
        // Only the SellersMapFragment tab holds a map; all other fragments are skipped.
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tab instanceof SellersMapFragment) {
                ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map = googleMap;
                    }
                });
            }
        }
        // The async map callback is delivered only when the looper runs, so map is set after this
        // call.
        settle();
        // Reads GoogleMap's private listener by reflection. If no map arrived, map is null, and
        // reading an instance field from null throws.
        clusterManager = (ClusterManager<?>) mapField("markerClickListener");
    }

    private Object mapField(String name) throws ReflectiveOperationException {
        Field field = GoogleMap.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(map);
    }

    /** Runs the main looper while 300 ms pass (camera animations, the renderer's marker work). */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** Waits until the map shows that many cluster (or single) markers of the cluster manager. */
    private List<Marker> markers(final boolean clusters, final int count) {
        final List<Marker> shown = new ArrayList<>();
        waitFor(count + (clusters ? " cluster" : " single") + " markers", new Condition() {
            @Override
            public boolean met() {
                settle();
                shown.clear();
                // The list is rebuilt on every poll from the collection that matches the clusters
                // flag.
                shown.addAll((clusters ? clusterManager.getClusterMarkerCollection() : clusterManager.getMarkerCollection()).getMarkers());
                try {
                    // Keeps only the markers that the map's own list also holds, so a marker
                    // counts only while it is on the map.
                    shown.retainAll((List<?>) mapField("markers"));
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException(e);
                }
                // Example: markers(true, 0) returns as soon as no cluster marker remains on the
                // map.
                return shown.size() == count;
            }
        });
        return shown;
    }

    private void tap(Marker marker) {
        // Calls the listener directly, as the map would on a tap, then lets the camera or sheet
        // change that follows run.
        clusterManager.onMarkerClick(marker);
        settle();
    }

    private static String text(SellersActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void mapLoadsSellersPageByPageAsTheCameraMovesAndOpensThemFromMarkers() throws Exception {
        String tag = "" + System.nanoTime();
        LatLng market = new LatLng(58.5, 38.5);
        // Seeds 21 stalls plus an orchard seller with one news item, which the sheet later shows
        // as its last deal.
        SellersCatalogueTest.sellers(21, "Stall " + tag, 38.5, 0, "fish");
        Seed orchard = new Seed(server.url()).user("orchard" + tag + "@example.com", "secret1", "Orchard")
                .seller("Orchard " + tag, 58.53, 38.53, "apples");
        orchard.feed("Apples, 1 kg for 1", "apples");
        deviceAt(market.latitude, market.longitude);
        SellersActivity activity = SellersCatalogueTest.openSellers(1);
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.sellers_tabs)).getSelectedTabPosition());
        findMap(activity);

        // Tapping the one cluster zooms the camera in to 17.
        tap(markers(true, 1).get(0));
        assertEquals(17f, map.getCameraPosition().zoom, 0.01);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(market, 19));
        // Repeats the tap until the cluster's dialog lists all 21, because sellers arrive page by
        // page as the camera moves. Each dialog is dismissed before the next tap.
        waitFor("all 21 stalls in the cluster's list", new Condition() {
            @Override
            public boolean met() {
                tap(markers(true, 1).get(0));
                RecyclerView list = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_cluster);
                ShadowDialog.getLatestDialog().dismiss();
                return list.getAdapter().getItemCount() == 21;
            }
        });

        // At zoom 12 the orchard shows as the one single marker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(market, 12));
        tap(markers(false, 1).get(0));
        assertEquals("Orchard " + tag, text(activity, R.id.seller_name));
        assertEquals("apples", text(activity, R.id.seller_tags));
        assertTrue(text(activity, R.id.seller_last_news).startsWith("Last deal: "));
        activity.findViewById(R.id.seller_click).performClick();
        Intent profile = SellersCatalogueTest.next(activity, SellerPublicProfileActivity.class);
        // The profile opens on tab 1, with a seller id that contains the orchard's id.
        assertEquals(1, profile.getIntExtra("targetTab", 0));
        assertTrue(profile.getStringExtra("seller_id").contains(orchard.sellerId));

        SellersCatalogueTest.search(activity, "Orchard " + tag);
        // After the search, no cluster remains and only the orchard's single marker is shown.
        markers(true, 0);
        markers(false, 1);
    }

    @Test
    public void aSearchWhileThePagesLoadShowsOnlyWhatItFinds() throws Exception {
        String tag = "" + System.nanoTime();
        SellersCatalogueTest.sellers(21, "Booth " + tag, 43.5, 0, "fish");
        SellersCatalogueTest.sellers(1, "Pier " + tag, 43.503, 0, "fish");
        deviceAt(58.5, 43.5);
        SellersActivity activity = SellersCatalogueTest.openSellers(1);
        findMap(activity);
        SellersCatalogueTest.search(activity, "Pier " + tag);
        // Markers are counted only after every page request has been answered, so pages still
        // loading when the search ran have already had their effect.
        waitForAnswers("the loads");
        markers(true, 0);
        markers(false, 1);
    }

    @Test
    public void comingBackFromASellerOpenedOnTheMapShowsItsMarkerAgain() throws Exception {
        String tag = "" + System.nanoTime();
        SellersCatalogueTest.sellers(1, "Bakery " + tag, 41.5, 0, "bread");
        deviceAt(58.5, 41.5);
        ActivityController<SellersActivity> controller = Robolectric.buildActivity(SellersActivity.class,
                new Intent(app(), SellersActivity.class).putExtra("currentTab", 0).putExtra("targetTab", 1)).setup();
        // Runs the services the screen started during setup.
        runStartedServices();
        SellersActivity activity = controller.get();
        findMap(activity);
        tap(markers(false, 1).get(0));
        activity.findViewById(R.id.seller_click).performClick();
        SellersCatalogueTest.next(activity, SellerPublicProfileActivity.class);

        // Brings the screen back as returning from the profile would.
        controller.pause().stop().restart().start().resume();
        // The map and its listener are looked up again after the restart.
        findMap(activity);
        tap(markers(false, 1).get(0));
        assertEquals("Bakery " + tag, text(activity, R.id.seller_name));
    }

    @Test
    public void mapFollowsTheFilterAndHidesTheSheetWhenTheFilterOpens() throws Exception {
        String tag = "" + System.nanoTime();
        SellersCatalogueTest.sellers(1, "Creamery " + tag, 39.0, 0, "cheese" + tag);
        SellersCatalogueTest.sellers(1, "Winery " + tag, 39.003, 0, "wine");
        deviceAt(58.5, 39.0);
        SellersActivity activity = SellersCatalogueTest.openSellers(1);
        findMap(activity);

        // Either of the two single markers may be tapped; the name check needs only the shared
        // tag.
        tap(markers(false, 2).get(0));
        BottomSheetBehavior<View> sheet = BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        assertTrue(text(activity, R.id.seller_name).endsWith(tag));

        // Filtering by the creamery's unique product must hide the open sheet and leave one
        // marker.
        SellersCatalogueTest.filterByProduct(activity, "cheese" + tag);
        settle();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        tap(markers(false, 1).get(0));
        assertEquals("Creamery " + tag, text(activity, R.id.seller_name));
    }
}
