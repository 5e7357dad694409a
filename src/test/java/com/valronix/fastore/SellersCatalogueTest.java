/*
 * Drives the sellers catalogue's list tab under Robolectric against a test server. The static
 * helpers register sellers through Seed, open SellersActivity with the same extras the drawer
 * uses, and then poll with waitFor until the adapter or the visible texts reach the expected
 * state. Each test makes its titles unique with System.nanoTime() and uses its own longitude, so
 * sellers left by other tests never match a lookup. The device location must be set before
 * openSellers, except in the test that checks the location request. A sign-in must happen before a
 * bell is tapped when a subscription is expected.
 */
package com.valronix.fastore;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sellers catalogue's list tab (jobs 44-47) against the server stand-in. Each test puts its
 * sellers at its own point (latitude 58.5, its own longitude) so the lists stay apart.
 */
public class SellersCatalogueTest extends AppTestCase {

    /** Registers n users, each with a published seller titled "<title> <i>" (or title), step degrees apart. */
    static Seed[] sellers(int n, String title, double lng, double step, String... products) throws Exception {
        Seed[] seeds = new Seed[n];
        for (int i = 0; i < n; i++) {
            // With n = 21 and title "Shop 5", i = 7 gives "Shop 5 07", and the zero padding keeps
            // the names sortable. With n = 1 the bare title is used, which is what the
            // single-seller tests look for.
            String name = n == 1 ? title : String.format("%s %02d", title, i);
            // The nanoTime e-mail keeps registrations from colliding across tests. Latitude grows
            // by step per seller, so with step 0.0001 seller 20 sits at 58.502.
            seeds[i] = new Seed(server.url()).user("s" + System.nanoTime() + "@example.com", "secret1", name)
                    .seller(name, 58.5 + i * step, lng, products);
        }
        return seeds;
    }

    /** Opens the catalogue as the drawer's item does. */
    static SellersActivity openSellers(int tab) {
        // currentTab 0 and the requested targetTab are the two extras the activity reads to pick
        // its tab.
        Intent intent = new Intent(app(), SellersActivity.class).putExtra("currentTab", 0).putExtra("targetTab", tab);
        SellersActivity activity = Robolectric.buildActivity(SellersActivity.class, intent).setup().get();
        // Lets the services the activity started during setup run, so their work happens before
        // the helper returns.
        runStartedServices();
        return activity;
    }

    static void waitForText(final Activity activity, final String text) {
        // Polls until the text appears anywhere among the activity's shown texts, which also
        // covers list rows.
        waitFor("\"" + text + "\" on the screen", new Condition() {
            @Override
            public boolean met() {
                return shownTexts(activity).contains(text);
            }
        });
    }

    static void waitForRows(final RecyclerView list, final int count) {
        waitFor(count + " rows", new Condition() {
            @Override
            public boolean met() {
                // The visibility and null-adapter checks keep the condition false, rather than
                // throwing, until the list is displayed and has an adapter.
                return list.isShown() && list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
    }

    static Intent next(Activity activity, Class<?> expected) {
        // Idling first lets any queued click handler start its activity. getNextStartedActivity
        // then takes that intent off the shadow's queue, so each start can be checked only once.
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The list row showing the seller's title. */
    static View row(RecyclerView list, String title) {
        // Only attached children are searched, so a row scrolled out of view fails with an
        // AssertionError even when it is in the adapter. contentEquals compares against any
        // CharSequence, including spanned text.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.seller_title);
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    static void search(Activity activity, String query) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_search);
        // Expanding the action view first is what makes getActionView a live SearchView. setQuery
        // with submit true then fires the query listener.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
    }

    /** Opens the filter panel, picks the product the server suggests for the name and applies the filter. */
    static void filterByProduct(SellersActivity activity, String product) {
        // The filter item is passed straight to onOptionsItemSelected instead of being tapped
        // through the toolbar.
        activity.onOptionsItemSelected(((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_filter));
        idle();
        final AutoCompleteTextView products = activity.findViewById(R.id.filter_products_autocomplete);
        products.setText(product);
        waitFor("the product suggestion", new Condition() {
            @Override
            public boolean met() {
                // Waits for exactly one server suggestion, so the click at position 0 below picks
                // the requested product and nothing else. A name matching two products would time
                // out here.
                return products.getAdapter().getCount() == 1;
            }
        });
        // The listener is called directly with null views and position 0. The refresh button then
        // applies the chosen filter.
        products.getOnItemClickListener().onItemClick(null, null, 0, 0);
        activity.findViewById(R.id.action_refresh).performClick();
    }

    static String snackbar(Activity activity) {
        idle();
        // Idle first so that a snackbar shown by a queued callback exists before its
        // design-library text view is read.
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    static void signedIn(String email) {
        // "secret1" is the password every helper registers users with.
        signIn(email, "secret1", false);
    }

    static void waitForSubscription(final Seed user, final String sellerId, final boolean subscribed) {
        waitFor("the subscription on the server", new Condition() {
            @Override
            public boolean met() {
                try {
                    // The seller id is matched as a substring of the raw JSON body. Checked
                    // exceptions are wrapped because met() cannot throw them.
                    return user.bearer("GET", "api/subscriptions", null).contains(sellerId) == subscribed;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Test
    public void listShowsNearbySellersPageByPageAndReloadsOnSearch() throws Exception {
        String title = "Shop " + System.nanoTime();
        // Twenty-one sellers are one more than the first page, which holds 20 rows as asserted
        // below.
        sellers(21, title, 36.0, 0.0001, "milk");
        deviceAt(58.5, 36.0);
        SellersActivity activity = openSellers(0);
        RecyclerView list = activity.findViewById(R.id.recycler_sellers);
        waitForText(activity, title + " 00");
        assertEquals(20, list.getAdapter().getItemCount());
        // The seeded product "milk" is expected to show capitalised in the row.
        assertEquals("Milk", ((TextView) row(list, title + " 00").findViewById(R.id.seller_products)).getText().toString());

        final List<Integer> removed = new ArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // Records only where each removal started. The single expected entry is the
                // loading row.
                removed.add(positionStart);
            }
        });
        // Scrolling to the last loaded row asks for the next page. The 21 rows awaited next are
        // then the 20 sellers plus the loading row at 20, which the arriving page replaces.
        list.scrollToPosition(19);
        waitForRows(list, 21);
        list.scrollToPosition(20);
        waitForText(activity, title + " 20");
        // The loading row at 20 is the one reported removed when the page arrives.
        assertEquals(Collections.singletonList(20), removed);

        // Searching the exact padded title of one seller must reload the list down to that one
        // row.
        search(activity, title + " 07");
        waitForRows(list, 1);
        waitForText(activity, title + " 07");
    }

    @Test
    public void listWaitsForALocationAndLoadsOnceTheUserGrantsIt() throws Exception {
        String title = "Kiosk " + System.nanoTime();
        // No deviceAt before opening, so the list has no location and shows the empty-location
        // text while asking for the permission.
        sellers(1, title, 36.5, 0);
        SellersActivity activity = openSellers(0);
        waitForText(activity, activity.getString(R.string.empty_location_sellers));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);

        deviceAt(58.5, 36.5);
        // Feeds back a grant for the asked permission with request code 1 after the location
        // exists, which must make the list load.
        activity.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        waitForText(activity, title);
    }

    @Test
    public void filterPanelAndClearBarReloadTheList() throws Exception {
        String tag = "" + System.nanoTime();
        sellers(1, "Dairy " + tag, 37.0, 0, "milk");
        // The honey product name carries the tag, so the server's suggestion list for it has
        // exactly the one entry filterByProduct waits for.
        sellers(1, "Apiary " + tag, 37.001, 0, "honey" + tag);
        deviceAt(58.5, 37.0);
        SellersActivity activity = openSellers(0);
        RecyclerView list = activity.findViewById(R.id.recycler_sellers);
        waitForRows(list, 2);

        filterByProduct(activity, "honey" + tag);
        waitForRows(list, 1);
        waitForText(activity, "Apiary " + tag);
        assertFalse(shownTexts(activity).contains("Dairy " + tag));

        // The clear bar drops the filter, so both sellers come back.
        activity.findViewById(R.id.clear_click).performClick();
        waitForRows(list, 2);
        waitForText(activity, "Dairy " + tag);
    }

    @Test
    public void rowBellSubscribesAndUnsubscribes() throws Exception {
        String tag = "" + System.nanoTime();
        Seed bakery = sellers(1, "Bakery " + tag, 37.5, 0, "bread", "cakes")[0];
        Seed butcher = sellers(1, "Butcher " + tag, 37.501, 0, "meat")[0];
        Seed buyer = new Seed(server.url()).user("buyer" + tag + "@example.com", "secret1", "Buyer");
        // The buyer is already subscribed to the butcher, so its bell opens a confirmation dialog,
        // while the bakery's bell opens a product choice dialog.
        buyer.bearer("POST", "api/subscriptions", "{\"channel\":\"" + butcher.sellerId + "\"}");
        deviceAt(58.5, 37.5);
        signedIn("buyer" + tag + "@example.com");
        SellersActivity activity = openSellers(0);
        RecyclerView list = activity.findViewById(R.id.recycler_sellers);
        waitForRows(list, 2);

        row(list, "Bakery " + tag).findViewById(R.id.icon_subscribe).performClick();
        // Choosing all products subscribes to the whole seller.
        ShadowDialog.getLatestDialog().findViewById(R.id.all_products).performClick();
        waitForSubscription(buyer, bakery.sellerId, true);

        row(list, "Butcher " + tag).findViewById(R.id.icon_subscribe).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSubscription(buyer, butcher.sellerId, false);
    }

    @Test
    public void rowsOpenedBeforeASignInOpenSellersAgainAndUnsubscribe() throws Exception {
        String tag = "" + System.nanoTime();
        sellers(1, "Grocer " + tag, 44.5, 0, "fruit");
        Seed butcher = sellers(1, "Butcher " + tag, 44.501, 0, "meat")[0];
        Seed buyer = new Seed(server.url()).user("late" + tag + "@example.com", "secret1", "Buyer");
        buyer.bearer("POST", "api/subscriptions", "{\"channel\":\"" + butcher.sellerId + "\"}");
        deviceAt(58.5, 44.5);
        SellersActivity activity = openSellers(0);
        RecyclerView list = activity.findViewById(R.id.recycler_sellers);
        waitForRows(list, 2);
        waitForText(activity, "Butcher " + tag);
        // Signs in only after the rows were built signed out, so these rows must still open
        // profiles and use the new session.
        signedIn("late" + tag + "@example.com");

        row(list, "Grocer " + tag).findViewById(R.id.row_click).performClick();
        next(activity, SellerPublicProfileActivity.class);
        // Lets a second of main-looper time pass before the next click on the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(list, "Butcher " + tag).findViewById(R.id.row_click).performClick();
        // The profile intent's seller_id must name the butcher, not the grocer opened just before.
        assertTrue(next(activity, SellerPublicProfileActivity.class).getStringExtra("seller_id").contains(butcher.sellerId));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(list, "Butcher " + tag).findViewById(R.id.icon_subscribe).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForSubscription(buyer, butcher.sellerId, false);
    }

    @Test
    public void rowBellAsksASignedOutUserToSignIn() throws Exception {
        String title = "Florist " + System.nanoTime();
        sellers(1, title, 38.0, 0, "roses");
        deviceAt(58.5, 38.0);
        SellersActivity activity = openSellers(0);
        waitForText(activity, title);

        row((RecyclerView) activity.findViewById(R.id.recycler_sellers), title).findViewById(R.id.icon_subscribe).performClick();
        // A signed-out tap on the bell shows this snackbar instead of any dialog.
        assertEquals(activity.getString(R.string.error_not_login_to_subscribe), snackbar(activity));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent login = next(activity, LoginActivity.class);
        // The sign-in screen is told which activity to return to.
        assertEquals(SellersActivity.class.getName(), login.getStringExtra("parentActivity"));
    }
}
