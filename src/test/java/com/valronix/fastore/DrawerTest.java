/*
 * These tests check the drawer of the deals screen and the screens it reaches, with a user signed
 * out or signed in. The pick helper chooses a drawer item and returns the next started intent, or
 * null when nothing started. The intents are then checked for their extras and opened with open.
 * Other tests cover the one-time location permission request and the drawer lock on the seller
 * panel.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.widget.TextView;

import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.TipHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The navigation drawer of the deals screen: its items, header, location request and lock.
 */
public class DrawerTest extends DealsCase {

    @Test
    public void signedOutItemsOpenTheirScreens() {
        deviceAt(6.1, 106.1);
        Activity news = launch();
        Menu menu = ((NavigationView) news.findViewById(R.id.nav_view)).getMenu();
        // Signed out, the user, seller and help items are hidden.
        assertFalse(menu.findItem(R.id.nav_user).isVisible());
        assertFalse(menu.findItem(R.id.nav_seller).isVisible());
        assertFalse(menu.findItem(R.id.nav_help).isVisible());

        Intent login = pick(news, R.id.nav_login);
        // The login intent carries tab 0 for both targetTab and currentTab, and NewsActivity as
        // the parent.
        assertEquals(0, login.getIntExtra("targetTab", -1));
        assertEquals(0, login.getIntExtra("currentTab", -1));
        assertEquals(NewsActivity.class.getName(), login.getStringExtra(DrawerActivity.PARENT_ACTIVITY));
        open(LoginActivity.class, login);

        Intent feedback = pick(news, R.id.nav_feedback);
        assertEquals(FeedbackActivity.FEEDBACK, feedback.getIntExtra("Feedback", 0));
        open(FeedbackActivity.class, feedback);

        // A fake store activity that handles VIEW intents with the market scheme is registered, so
        // the vote item has an app to open. Without it, pick gives null, as the next test shows.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
        IntentFilter details = new IntentFilter(Intent.ACTION_VIEW);
        details.addCategory(Intent.CATEGORY_DEFAULT);
        details.addDataScheme("market");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(store, details);
        Intent vote = pick(news, R.id.nav_vote);
        assertEquals(Intent.ACTION_VIEW, vote.getAction());
        // The store link is a market details URI built from the package name.
        assertEquals("market://details?id=com.valronix.fastore", vote.getDataString());

        Intent catalog = pick(news, R.id.nav_catalog);
        assertEquals(0, catalog.getIntExtra("currentTab", -1));
        SellersActivity sellers = open(SellersActivity.class, catalog);
        // From the sellers catalog, the deals item leads back to NewsActivity with a targetTab
        // extra.
        Intent deals = pick(sellers, R.id.nav_deals);
        assertEquals(NewsActivity.class.getName(), deals.getComponent().getClassName());
        assertTrue(deals.hasExtra("targetTab"));
        open(NewsActivity.class, deals);
    }

    @Test
    public void voteWithoutAnAppStoreStartsNothing() {
        deviceAt(6.1, 106.1);
        Activity news = launch();
        // With activity checking on, Robolectric fails a start that no activity can handle. No
        // store is registered, so the vote item starts nothing.
        shadowOf(app()).checkActivities(true);
        assertNull(pick(news, R.id.nav_vote));
    }

    @Test
    public void closingTheDrawerWithoutAChoiceAfterAnItemStartsNothing() {
        deviceAt(6.1, 106.1);
        Activity news = launch();
        // An item picked earlier and then left with back must not be started again when the drawer
        // later closes without a new choice.
        SellersActivity sellers = open(SellersActivity.class, pick(news, R.id.nav_catalog));
        sellers.onBackPressed();
        assertTrue(sellers.isFinishing());

        DrawerLayout drawer = news.findViewById(R.id.drawer_layout);
        // Both calls pass false for animate, so the drawer opens and closes at once.
        drawer.openDrawer(GravityCompat.START, false);
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        assertNull(shadowOf(news).getNextStartedActivity());
    }

    @Test
    public void signedInHeaderAndItemsOpenTheProfileSellerPanelAndLesson() throws Exception {
        String email = email("drawer");
        new Seed(server.url()).user(email, "secret1", "Dora Drawer");
        signInUser(email);
        deviceAt(6.1, 106.1);
        Activity news = launch();
        Menu menu = ((NavigationView) news.findViewById(R.id.nav_view)).getMenu();
        assertFalse(menu.findItem(R.id.nav_login).isVisible());

        TextView mail = news.findViewById(R.id.email);
        // The header shows the user's name and email.
        assertEquals("Dora Drawer", ((TextView) news.findViewById(R.id.name)).getText().toString());
        assertEquals(email, mail.getText().toString());
        // Index 2 of the compound drawables is the right-hand one, where the unverified mark sits.
        assertNotNull("unverified icon", mail.getCompoundDrawables()[2]);
        mail.performClick();
        open(UserProfileActivity.class, shadowOf(news).getNextStartedActivity());

        open(UserProfileActivity.class, pick(news, R.id.nav_user));

        // Help shows the lesson on the deals screen, and back hides it.
        pick(news, R.id.nav_help);
        assertTrue(TipHelper.isLessonShown());
        news.onBackPressed();
        assertFalse(TipHelper.isLessonShown());

        SellerProfileActivity panel = open(SellerProfileActivity.class, pick(news, R.id.nav_seller));
        // On the seller panel the help item starts nothing, and the drawer stays locked until back
        // is pressed.
        assertNull(pick(panel, R.id.nav_help));
        assertTrue(drawerLocked(panel));
        panel.onBackPressed();
        assertFalse(drawerLocked(panel));
    }

    @Test
    public void locationIsAskedOnceAndTheHelperReconnectsOnGrant() throws Exception {
        new Seed(server.url()).user(email("drawer-loc"), "secret1", "Lo").seller("Drawer corner shop", 6.2, 106.2)
                .feed("Drawer deal of the day");
        final Activity news = launch();
        // The first launch asks for fine location, and a second launch asks for nothing. Until the
        // grant there is no location.
        assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(news).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(launch()).getLastRequestedPermission());
        assertNull(LocationHelper.getInstance().getLocation());

        deviceAt(6.2, 106.2);
        // The grant is delivered with request code 1 after the device location is set. The news
        // near that point then appears.
        news.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor("the news near the granted location", new Condition() {
            @Override
            public boolean met() {
                return shownTexts(news).contains("Drawer deal of the day");
            }
        });
    }
}
