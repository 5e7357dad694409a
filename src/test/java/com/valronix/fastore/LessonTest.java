/*
 * Checks the lesson overlays on seller screens under Robolectric. sellerPanel seeds and signs in a
 * new seller, then opens SellerProfileActivity. A test either starts the panel lesson from the
 * drawer's help item, or taps each panel row and opens the screen that row starts. pageThrough
 * reads each page's title and taps "next" until the overlay is no longer visible. The resulting
 * list is compared with the expected title strings in order. Opening the same screen a second time
 * must give an empty list.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.valronix.fastore.adapters.TabPagerAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 10, 18 and 83: lessons from the drawer's help item and on a screen's first visit. */
public class LessonTest extends AppTestCase {

    /**
     * The panel lesson's page titles, in the order pageThrough must meet them.
     */
    private static final int[] PANEL = {R.string.lesson_panel_profile_title, R.string.lesson_panel_news_title,
            R.string.lesson_panel_stats_title, R.string.lesson_panel_billing_title, R.string.lesson_panel_tools_title};

    @Test
    public void helpItemShowsThePanelLessonAndBackClosesItFirst() throws Exception {
        SellerProfileActivity panel = sellerPanel();
        DrawerLayout drawer = panel.findViewById(R.id.drawer_layout);

        drawerItem(panel, R.id.nav_help);
        // LessonVisibilityEvent reaches the screen: it locks its drawer while the lesson is shown
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        // pageThrough only returns once the last "next" has hidden the overlay, so the unlocked
        // drawer checked next shows the lesson's end released the lock.
        assertEquals(titles(PANEL), pageThrough(panel));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        // Reopens the lesson so that back meets an open overlay. The first back press must only
        // hide it, and the second must finish the screen.
        drawerItem(panel, R.id.nav_help);
        panel.onBackPressed();
        idle();
        assertFalse(panel.isFinishing());
        assertEquals(View.GONE, panel.findViewById(R.id.lesson_overlay).getVisibility());
        panel.onBackPressed();
        assertTrue(panel.isFinishing());
    }

    @Test
    public void eachSellerScreenShowsItsLessonOnTheFirstVisitOnly() throws Exception {
        SellerProfileActivity panel = sellerPanel();
        // the host: binding Google Play's billing service reaches its stand-in
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Routes bindService for this exact intent to the binder of a locally created
        // InAppBillingService, so the billing screen opened below can bind inside the test.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending",
                InAppBillingService.class.getName()), new InAppBillingService().onBind(bind));
        // rows and pages are parallel arrays: tapping rows[i] opens the screen whose lesson titles
        // are pages[i].
        int[] rows = {R.id.row_profile, R.id.row_news, R.id.row_billing, R.id.row_tools};
        int[][] pages = {
                {R.string.lesson_sellers_profile_title, R.string.lesson_sellers_profile_edit_title,
                        R.string.lesson_sellers_profile_edit_location_title},
                {R.string.lesson_news_list_title, R.string.lesson_news_edit_title, R.string.lesson_news_edit_date_title},
                {R.string.lesson_billing_page1_title, R.string.lesson_billing_page2_title},
                {R.string.lesson_tools_page1_title, R.string.lesson_tools_page2_title}};
        for (int i = 0; i < rows.length; i++) {
            panel.findViewById(rows[i]).performClick();
            // getNextStartedActivity takes the intent off the queue. The same intent is then built
            // twice, once for the first visit and once for the second.
            Intent screen = shadowOf(panel).getNextStartedActivity();
            // The screen's short class name is the failure message, so a mismatch names the screen
            // at fault.
            assertEquals(screen.getComponent().getShortClassName(), titles(pages[i]), pageThrough(open(screen)));
            // The second instance must show no page at all, which means the lesson's shown state
            // outlives the first activity instance.
            assertEquals("second visit", 0, pageThrough(open(screen)).size());
        }
    }

    /** A signed-in seller's panel, opened as the drawer opens it. */
    private static SellerProfileActivity sellerPanel() throws Exception {
        // nanoTime keeps the email and shop name unique, so seeding never meets an account left by
        // an earlier test on the same server.
        String email = "lesson" + System.nanoTime() + "@example.com";
        new Seed(server.url()).user(email, "secret1", "Lena").seller("Lesson shop " + System.nanoTime(), 61.6, 41.6, "soap");
        signIn(email, "secret1", true);
        // currentTab 0 opens the panel on its first tab.
        return (SellerProfileActivity) open(new Intent(app(), SellerProfileActivity.class).putExtra("currentTab", 0));
    }

    static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives create, start and resume. The idle that follows runs work posted to the
        // main looper, which is where a lesson overlay can appear.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Opens the drawer, taps the item, and lets the drawer close (the screen acts then). */
    static void drawerItem(DrawerActivity activity, int item) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // false skips the slide animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView navigation = activity.findViewById(R.id.nav_view);
        // Flags 0 run the menu item's action as a tap would.
        navigation.getMenu().performIdentifierAction(item, 0);
        drawer.closeDrawer(GravityCompat.START, false); // the slide ends
        idle();
    }

    /** The titles of the lesson's pages, going on with "next" until the lesson closes. */
    private static List<String> pageThrough(Activity activity) {
        List<String> titles = new ArrayList<>();
        View overlay = activity.findViewById(R.id.lesson_overlay);
        // A null overlay gives an empty list. The cap of 10 ends the loop if "next" never hides
        // the overlay, so a stuck lesson fails the comparison instead of hanging.
        while (overlay != null && overlay.getVisibility() == View.VISIBLE && titles.size() < 10) {
            ViewPager pager = overlay.findViewById(R.id.lesson_overlay_pager);
            // The title is read from the view of the adapter's item at the pager's current
            // position, that is, the page on screen.
            View page = ((TabPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
            titles.add(((TextView) page.findViewById(R.id.app_learning_title)).getText().toString());
            // On the last page this tap closes the lesson, so the overlay stops being VISIBLE and
            // the loop ends.
            overlay.findViewById(R.id.lesson_overlay_next).performClick();
            idle();
        }
        return titles;
    }

    /**
     * Resolves each id through the app's resources, so expected and shown titles come from the
     * same locale.
     */
    private static List<String> titles(int... ids) {
        List<String> titles = new ArrayList<>();
        for (int id : ids) {
            titles.add(app().getString(id));
        }
        return titles;
    }
}
