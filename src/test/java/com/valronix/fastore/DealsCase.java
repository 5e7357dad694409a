/*
 * Shared steps for the drawer and deals tests: launching NewsActivity from the launcher intent,
 * driving the navigation drawer, reaching the ViewPager's deal pages, and collecting the visible
 * texts of a view tree for assertions. Most helpers call idle() after acting, so queued
 * main-thread work has run before a test reads the screen. Helpers that cause navigation return
 * the Intent the activity recorded, which a test can check or pass to open.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the drawer and deals tests share: the launch, a drawer pick, the deals pages and the texts
 * of a part of the screen.
 */
public abstract class DealsCase extends AppTestCase {

    static String email(String who) {
        // nanoTime keeps addresses distinct across tests that share one server.
        return who + System.nanoTime() + "@example.com";
    }

    static NewsActivity launch() {
        // The same intent the home screen would use.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, launch).setup().get();
        // Services started during launch run before the test touches the screen.
        runStartedServices();
        idle();
        return activity;
    }

    /** The user opens the drawer, taps the item, and the drawer closes. */
    static Intent pick(Activity activity, int itemId) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // false skips the animation, so opening and closing take effect at once.
        drawer.openDrawer(GravityCompat.START, false);
        // Fails early if the item is hidden, as a user could not tap it.
        assertTrue(nav.getMenu().findItem(itemId).isVisible());
        nav.getMenu().performIdentifierAction(itemId, 0);
        drawer.closeDrawer(GravityCompat.START, false);
        idle();
        // null when the pick started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails early if the intent targets a different screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    static void signInUser(String email) {
        signIn(email, "secret1", false);
    }

    /** The deals page of a tab: 0 all, 1 my. */
    static NewsFragment page(FragmentActivity activity, int tab) {
        // The tag FragmentPagerAdapter gives its fragments: the pager's view id and the page
        // position.
        return (NewsFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.news_viewpager + ":" + tab);
    }

    static RecyclerView list(FragmentActivity activity, int tab) {
        return page(activity, tab).getView().findViewById(R.id.recycler_news);
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Depth-first, parent before children; a view that is INVISIBLE or GONE is skipped along
        // with its whole subtree, even if its children are VISIBLE.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    static void waitForText(final View view, final String text) {
        waitFor(text, new Condition() {
            @Override
            public boolean met() {
                // Polls until some visible TextView holds exactly this text.
                return texts(view).contains(text);
            }
        });
    }

    static String snack(Activity activity) {
        idle();
        // null when no snackbar is showing.
        TextView snack = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return snack == null ? null : snack.getText().toString();
    }

    static Intent snackAction(Activity activity) {
        // Expects a snackbar with an action; returns the intent that the action started.
        activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    static boolean drawerLocked(Activity activity) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Only LOCK_MODE_LOCKED_CLOSED counts as locked.
        return drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }
}
