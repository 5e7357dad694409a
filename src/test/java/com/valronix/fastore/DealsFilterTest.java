/*
 * Covers the deals screen's search and filter panel end to end: narrowing by query, choosing a
 * town by autocomplete or map picker, a radius and product chips, then applying, relaunching and
 * clearing. HostGeocoder replaces Geocoder for every test here, so the device's latitude alone
 * picks the town the panel shows. The static helpers wait for background work (settle), pick
 * suggestions from an AutoCompleteTextView's drop-down (choose), find the apply button in the view
 * tree (apply) and read the criteria line. Each test also checks that the drawer is locked while
 * search or the filter is open and unlocked afterwards.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ListPopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.location.places.ui.PlacePicker;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Search and the filter panel of the deals screen: town by autocomplete and map picker, radius,
 * product chips, the clear bar, and the drawer lock while they are open.
 */
@Config(shadows = DealsFilterTest.HostGeocoder.class)
public class DealsFilterTest extends DealsCase {

    /** The device's geocoder: knows the towns of these tests. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        @Implementation
        protected static boolean isPresent() {
            // Reported present, so the app goes on to geocode.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Rounds the latitude: 8.3 gives 8, Harbourville; 48.6208 gives 49, Uzhhorod; any
            // other latitude finds nothing. The longitude and max are not used.
            String town = Math.round(lat) == 8 ? "Harbourville" : Math.round(lat) == 49 ? "Uzhhorod" : null;
            Address address = new Address(Locale.US);
            address.setLocality(town);
            // No match yields an empty list, not null.
            return town == null ? new ArrayList<Address>() : Collections.singletonList(address);
        }
    }

    /** Waits until the AsyncTasks started so far have delivered their results. */
    static void settle() {
        // A one-slot array, because the anonymous class can only capture final locals and must
        // still set the flag.
        final boolean[] done = new boolean[1];
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done[0] = true;
            }
        }.execute();
        waitFor("background tasks", new Condition() {
            @Override
            public boolean met() {
                return done[0];
            }
        });
    }

    /** Types into the field and taps the first suggestion of its drop-down once it matches. */
    static void choose(final AutoCompleteTextView field, final String typed) {
        // The user types once earlier suggestions have arrived: a late answer replaces newer ones.
        waitForAnswers("earlier answers");
        field.setText(typed);
        waitFor("suggestions for " + typed, new Condition() {
            @Override
            public boolean met() {
                // Waits until the first suggestion's first visible text starts with what was
                // typed, so a stale list is not tapped.
                return field.getAdapter().getCount() > 0 && texts(field.getAdapter().getView(0, null,
                        new FrameLayout(field.getContext()))).get(0).startsWith(typed);
            }
        });
        field.showDropDown();
        idle();
        ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).performItemClick(0);
        idle();
    }

    /** Taps "apply" in the filter panel's action bar. */
    static boolean apply(View view) {
        if (view instanceof ActionMenuItemView) {
            // True only for the apply item whose click ran a listener; any other menu item stops
            // the search of that branch.
            return ((ActionMenuItemView) view).getItemData().getItemId() == R.id.action_refresh && view.performClick();
        }
        // Depth-first over children; the first match ends the search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (apply(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    static String criteria(Activity activity) {
        return ((TextView) activity.findViewById(R.id.text_filter_criteria)).getText().toString();
    }

    @Test
    public void searchNarrowsTheNewsAndLocksTheDrawerUntilClosed() throws Exception {
        Seed seller = new Seed(server.url()).user(email("search"), "secret1", "Sa").seller("Search stall", 8.0, 108.0);
        seller.feed("Search apples sale");
        seller.feed("Search pears sale");
        deviceAt(8.0, 108.0);
        NewsActivity news = launch();
        RecyclerView all = list(news, 0);
        waitForText(all, "Search pears sale");

        MenuItem search = ((Toolbar) news.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        // The expanded search locks the drawer until it is collapsed.
        assertTrue(drawerLocked(news));
        ((SearchView) search.getActionView()).setQuery("apples", true);
        waitForText(all, "Search apples sale");
        assertFalse(texts(all).contains("Search pears sale"));

        search.collapseActionView();
        assertFalse(drawerLocked(news));
        waitForText(all, "Search pears sale");
    }

    @Test
    public void townRadiusAndProductsAreSavedRestoredAndCleared() throws Exception {
        Seed uzh = new Seed(server.url()).user(email("uzh"), "secret1", "Uz")
                .seller("Uzh filter shop", 48.6208, 22.2879, "zakarpattia honey", "zakarpattia cheese");
        uzh.feed("Uzh honey deal", "zakarpattia honey");
        uzh.feed("Uzh cheese deal", "zakarpattia cheese");
        new Seed(server.url()).user(email("harbour"), "secret1", "Ha").seller("Harbour shop", 8.3, 108.3)
                .feed("Harbour fish deal");
        deviceAt(8.3, 108.3);
        NewsActivity news = launch();
        RecyclerView all = list(news, 0);
        waitForText(all, "Harbour fish deal");

        news.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        assertTrue(drawerLocked(news));
        // Waits for the geocoding of the device place, after which the town shows Harbourville.
        settle();
        AutoCompleteTextView city = news.findViewById(R.id.filter_city_autocomplete);
        assertEquals("Harbourville", city.getText().toString());
        choose(city, "Uzh");
        assertEquals("Uzhhorod", city.getText().toString());
        ((SeekBar) news.findViewById(R.id.filter_distance)).setProgress(19700);
        AutoCompleteTextView products = news.findViewById(R.id.filter_products_autocomplete);
        choose(products, "zakarpattia h");
        // Two products give two chips; tapping the second removes it, leaving only honey.
        choose(products, "zakarpattia c");
        ViewGroup chips = news.findViewById(R.id.filter_products_container);
        assertEquals(2, chips.getChildCount());
        chips.getChildAt(1).performClick();
        assertEquals(1, chips.getChildCount());
        assertTrue(apply(news.getWindow().getDecorView()));

        assertFalse(drawerLocked(news));
        waitForText(all, "Uzh honey deal");
        assertFalse(texts(all).contains("Uzh cheese deal"));
        assertFalse(texts(all).contains("Harbour fish deal"));
        String criteria = criteria(news);
        // Town, then the radius text, then the remaining product.
        assertTrue(criteria, criteria.matches("Uzhhorod, .+, zakarpattia honey"));

        // A new launch must restore the saved filter and show the clear bar.
        NewsActivity again = launch();
        waitForText(list(again, 0), "Uzh honey deal");
        assertEquals(criteria, criteria(again));
        assertEquals(View.VISIBLE, again.findViewById(R.id.clear_view).getVisibility());

        again.findViewById(R.id.clear_click).performClick();
        // Clearing brings back the device's own deals and hides the clear bar.
        waitForText(list(again, 0), "Harbour fish deal");
        assertEquals(View.GONE, again.findViewById(R.id.clear_view).getVisibility());
    }

    @Test
    public void mapPickerSetsTheTownAndItsName() throws Exception {
        new Seed(server.url()).user(email("picker"), "secret1", "Pi").seller("Uzh picker shop", 48.6208, 22.2879)
                .feed("Uzh picker deal");
        deviceAt(8.3, 108.3);
        NewsActivity news = launch();
        news.onOptionsItemSelected(new RoboMenuItem(R.id.action_filter));
        news.findViewById(R.id.map_picker).performClick();
        // The picker button must start the place picker for a result.
        ShadowActivity.IntentForResult picker = shadowOf(news).getNextStartedActivityForResult();
        assertEquals(PlacePicker.ACTION_PICK_PLACE, picker.intent.getAction());
        shadowOf(news).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE_ID, "town_uzhhorod"));
        // The returned place must fill the town field before applying.
        waitForText(news.findViewById(R.id.filter_city_autocomplete), "Uzhhorod");
        assertTrue(apply(news.getWindow().getDecorView()));
        waitForText(list(news, 0), "Uzh picker deal");
    }
}
