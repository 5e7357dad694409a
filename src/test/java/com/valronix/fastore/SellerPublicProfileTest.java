/*
 * Robolectric tests of a seller's public profile, opened from the sellers list, a shared deep
 * link, an app invite bundle and an intent built the way the map sends it. The feed list puts a
 * header at position 0, so news item n sits at adapter position n + 1, with any pinned item first.
 * The tests cover subscribing and unsubscribing through the FAB, the owner's edit and delete
 * actions, tag filters, including ones raced against page loads, returning after sign-in, and up
 * navigation, which the UpNavigation shadow records. Sellers, users and feed items are created on
 * the server through Seed before each screen opens.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.app.IActivityClientController;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.valronix.fastore.models.Seller;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A seller's public profile (jobs 53-60) against the server stand-in. */
public class SellerPublicProfileTest extends AppTestCase {

    /**
     * setup() runs the activity through its start-up lifecycle; the wait for the title means the
     * seller has loaded before the test goes on.
     */
    private static SellerPublicProfileActivity open(Intent intent, String title) {
        SellerPublicProfileActivity activity = Robolectric.buildActivity(SellerPublicProfileActivity.class, intent).setup().get();
        SellersCatalogueTest.waitForText(activity, title);
        return activity;
    }

    /** The profile as a shared link (social_deep_link + id) opens it. */
    private static SellerPublicProfileActivity openLink(String sellerId, String title) {
        // The link is the app's social_deep_link string with the seller id appended.
        Uri link = Uri.parse(app().getString(R.string.social_deep_link) + sellerId);
        // setClass pins the intent to the profile activity for Robolectric, while it keeps the
        // ACTION_VIEW link the screen reads.
        return open(new Intent(Intent.ACTION_VIEW, link).setClass(app(), SellerPublicProfileActivity.class), title);
    }

    /**
     * nanoTime makes each seller's e-mail unique, so repeated sellers on one server do not clash.
     */
    private static Seed seller(String title, String... products) throws Exception {
        return new Seed(server.url()).user("s" + System.nanoTime() + "@example.com", "secret1", title)
                .seller(title, 58.5, 40.0, products);
    }

    /**
     * The FAB icon changes after the subscription state loads, so its drawable's resource id is
     * polled rather than checked once.
     */
    private static void waitForFab(final Activity activity, final int icon) {
        waitFor("the FAB's icon", new Condition() {
            @Override
            public boolean met() {
                FloatingActionButton fab = activity.findViewById(R.id.fab);
                return shadowOf(fab.getDrawable()).getCreatedFromResId() == icon;
            }
        });
    }

    /**
     * Scrolling and idling let the RecyclerView lay out and bind the holder at that position
     * before it is looked up.
     */
    private static View row(RecyclerView news, int position) {
        news.scrollToPosition(position);
        idle();
        return news.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Position 0 is the header, so news items are read from position 1 on.
     */
    private static String newsText(RecyclerView news, int position) {
        return ((TextView) row(news, position).findViewById(R.id.news_text)).getText().toString();
    }

    /** The view showing the text inside the view. */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test is in the loop condition, so a view with no children ends the search
        // at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * 21 deals plus the pinned item: the first page shows the header, the pinned item and Deal 20
     * to Deal 01 (22 rows), and Deal 00 comes with the second page.
     */
    @Test
    public void openedFromTheListItShowsTheSellerWithItsPinnedNewsFirstAndPagesTheRest() throws Exception {
        String title = "Grocer " + System.nanoTime();
        Seed seller = SellersCatalogueTest.sellers(1, title, 39.5, 0, "fruit")[0];
        String pinned = seller.feed("Pinned: open every day", "fruit");
        seller.bearer("PATCH", "api/sellers/" + seller.sellerId, "{\"pinnedFeed\":\"" + pinned + "\"}");
        for (int i = 0; i < 21; i++) {
            // %02d gives "Deal 00" to "Deal 20", so the text sorts with the creation order.
            seller.feed(String.format("Deal %02d", i), "fruit");
        }
        deviceAt(58.5, 39.5);
        SellersActivity sellers = SellersCatalogueTest.openSellers(0);
        SellersCatalogueTest.waitForText(sellers, title);
        SellersCatalogueTest.row((RecyclerView) sellers.findViewById(R.id.recycler_sellers), title)
                .findViewById(R.id.row_click).performClick();
        Intent intent = SellersCatalogueTest.next(sellers, SellerPublicProfileActivity.class);

        SellerPublicProfileActivity activity = open(intent, title);
        RecyclerView news = activity.findViewById(R.id.seller_feed);
        SellersCatalogueTest.waitForRows(news, 22);
        assertEquals("Pinned: open every day", newsText(news, 1));
        assertEquals("Deal 20", newsText(news, 2));
        news.scrollToPosition(21);
        SellersCatalogueTest.waitForRows(news, 23);
        assertEquals("Deal 00", newsText(news, 22));
        // Position p holds Deal (22 − p) on the first page, so position 20 is Deal 02 and position
        // 22 is Deal 00.
        assertEquals("Deal 02", newsText(news, 20));

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up from a screen opened off the list just finishes it.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAppInviteOnTheLaunchedDealsScreenOpensItsSellerLink() throws Exception {
        String tag = "" + System.nanoTime();
        Seed seller = seller("Invite " + tag, "tea");
        Bundle referral = new Bundle();
        // The deep link and invitation id go into the referral bundle under the app invite keys,
        // and the bundle is attached to the package's launch intent.
        referral.putString("com.google.android.gms.appinvite.DEEP_LINK", app().getString(R.string.social_deep_link) + seller.sellerId);
        referral.putString("com.google.android.gms.appinvite.INVITATION_ID", "invitation" + tag);
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                .putExtra("com.google.android.gms.appinvite.REFERRAL_BUNDLE", referral);
        deviceAt(58.5, 40.0);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, launch).setup().get();
        idle();
        // The launched screen reads the referral and starts a view intent for the link.
        Intent link = shadowOf(news).getNextStartedActivity();
        assertEquals(SellerPublicProfileActivity.class.getName(),
                app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        open(link.setClass(app(), SellerPublicProfileActivity.class), "Invite " + tag);
    }

    /**
     * A buyer opens the seller by link, subscribes to one of its two products, then unsubscribes,
     * and finally reports the seller.
     */
    @Test
    public void deepLinkOpensTheSellerWhoseFabSubscribesToChosenProductsAndUnsubscribes() throws Exception {
        String tag = "" + System.nanoTime();
        Seed seller = seller("Baker " + tag, "bread", "buns");
        Seed buyer = new Seed(server.url()).user("buyer" + tag + "@example.com", "secret1", "Buyer");
        SellersCatalogueTest.signedIn("buyer" + tag + "@example.com");
        SellerPublicProfileActivity activity = openLink(seller.sellerId, "Baker " + tag);
        waitForFab(activity, R.drawable.ic_notifications_none_white_24dp);

        activity.findViewById(R.id.fab).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.select_products).performClick();
        AlertDialog products = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = products.getListView();
        // Picks the first of the seller's two products, so exactly one active tag is expected.
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        products.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SellersCatalogueTest.waitForSubscription(buyer, seller.sellerId, true);
        // The buyer's first subscription holds the chosen products in extra.activeTags.
        JSONArray tags = new JSONArray(buyer.bearer("GET", "api/subscriptions", null)).getJSONObject(0)
                .getJSONObject("extra").getJSONArray("activeTags");
        assertEquals(1, tags.length());
        // The filled bell icon marks an active subscription.
        waitForFab(activity, R.drawable.ic_notifications_white_24dp);

        activity.findViewById(R.id.fab).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SellersCatalogueTest.waitForSubscription(buyer, seller.sellerId, false);
        waitForFab(activity, R.drawable.ic_notifications_none_white_24dp);

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        Intent report = SellersCatalogueTest.next(activity, FeedbackActivity.class);
        // The report intent carries 2002 in its report_seller extra.
        assertEquals(2002, report.getIntExtra("report_seller", 0));
        Activity feedback = Robolectric.buildActivity(FeedbackActivity.class, report).setup().get();
        // The feedback screen names the reported seller by title.
        assertTrue(shownTexts(feedback).contains("Report on the seller Baker " + tag));
    }

    @Test
    public void ownProfileFabOpensTheEditorAndTheReportItemIsHidden() throws Exception {
        String tag = "" + System.nanoTime();
        Seed own = new Seed(server.url()).user("owner" + tag + "@example.com", "secret1", "Owner")
                .seller("Deli " + tag, 58.5, 40.0, "ham");
        signIn("owner" + tag + "@example.com", "secret1", true);
        SellerPublicProfileActivity activity = openLink(own.sellerId, "Deli " + tag);
        // On the owner's own profile the FAB shows the edit icon instead of the bell.
        waitForFab(activity, R.drawable.ic_create_white_24dp);
        assertFalse(((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().findItem(R.id.action_report).isVisible());

        activity.findViewById(R.id.fab).performClick();
        SellersCatalogueTest.next(activity, EditSellersProfileActivity.class);
    }

    /**
     * The owner deletes the newest item from its row menu; the header row must stay the same view
     * object.
     */
    @Test
    public void theOwnerDeletesANewsItemBelowTheHeader() throws Exception {
        String tag = "" + System.nanoTime();
        Seed own = new Seed(server.url()).user("deleter" + tag + "@example.com", "secret1", "Owner")
                .seller("Dairy " + tag, 58.5, 40.0, "milk");
        own.feed("Kefir kept");
        own.feed("Cheese deleted");
        signIn("deleter" + tag + "@example.com", "secret1", true);
        SellerPublicProfileActivity activity = openLink(own.sellerId, "Dairy " + tag);
        final RecyclerView news = activity.findViewById(R.id.seller_feed);
        SellersCatalogueTest.waitForRows(news, 3);
        // Created oldest first and listed newest first, "Cheese deleted" is the first news row.
        assertEquals("Cheese deleted", newsText(news, 1));

        // The header's view is kept so that identity can be compared after the delete.
        View header = row(news, 0);
        row(news, 1).findViewById(R.id.icon_subscribe).performClick();
        // The row's icon opens a popup, and item 2 of it asks to delete, confirmed by the dialog's
        // positive button.
        DealsItemTest.popupItem(2);
        DealsItemTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SellersCatalogueTest.waitForRows(news, 2);
        // Advances the main looper's clock by a second, so delayed main-thread work has run before
        // the rows are compared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the removed row is the item's, not the header's
        assertTrue(header == row(news, 0));
        assertEquals("Kefir kept", newsText(news, 1));
    }

    /**
     * Same race as on the own news screen, shifted by the header: 5 rows are the header and the 4
     * items, each once.
     */
    @Test
    public void aTagClearedBeforeItsPageArrivesShowsTheFullListOnce() throws Exception {
        String tag = "" + System.nanoTime();
        Seed seller = seller("Apiary " + tag, "honey", "wax");
        String pinned = seller.feed("Pinned honey", "honey");
        seller.feed("Candles", "wax");
        seller.feed("Honey deal 02", "honey");
        seller.feed("Honey deal 01", "honey");
        seller.bearer("PATCH", "api/sellers/" + seller.sellerId, "{\"pinnedFeed\":\"" + pinned + "\"}");
        SellerPublicProfileActivity activity = openLink(seller.sellerId, "Apiary " + tag);
        RecyclerView news = activity.findViewById(R.id.seller_feed);
        SellersCatalogueTest.waitForRows(news, 5);

        // Row 2 is "Honey deal 01", the newest item; its honey tag starts the filtered load that
        // the clear click then overtakes.
        find(row(news, 2).findViewById(R.id.news_tags), "honey").performClick();
        activity.findViewById(R.id.clear_click).performClick();
        // one wait for each step of the two loads: the pinned items, then the pages
        waitForAnswers("the pinned items");
        waitForAnswers("the pages");
        assertEquals(5, news.getAdapter().getItemCount());
        String[] expected = {"Pinned honey", "Honey deal 01", "Honey deal 02", "Candles"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], newsText(news, i + 1));
        }
    }

    /**
     * The header's product tag must filter the whole feed, even the items past the first page that
     * was never scrolled.
     */
    @Test
    public void aHeaderTagTappedBeforeTheListIsScrolledShowsItsRowsInOrder() throws Exception {
        String tag = "" + System.nanoTime();
        Seed seller = seller("Beekeeper " + tag, "honey", "wax");
        String pinned = seller.feed("Pinned honey", "honey");
        seller.bearer("PATCH", "api/sellers/" + seller.sellerId, "{\"pinnedFeed\":\"" + pinned + "\"}");
        for (int i = 1; i <= 25; i++) {
            // Odd i gives "Honey" and even i gives "Wax", both numbered (i + 1) / 2: i = 1 → Honey
            // 01, i = 2 → Wax 01, up to i = 24 → Wax 12 and i = 25 → Honey 13, so 12 wax and 13
            // honey items.
            seller.feed(String.format(i % 2 == 0 ? "Wax %02d" : "Honey %02d", (i + 1) / 2), i % 2 == 0 ? "wax" : "honey");
        }
        SellerPublicProfileActivity activity = openLink(seller.sellerId, "Beekeeper " + tag);
        RecyclerView news = activity.findViewById(R.id.seller_feed);
        SellersCatalogueTest.waitForRows(news, 22);

        find(row(news, 0).findViewById(R.id.seller_tags), "wax").performClick();
        // 14 rows: the header, the pinned honey item, and all 12 wax items.
        SellersCatalogueTest.waitForRows(news, 14);
        assertEquals("Pinned honey", newsText(news, 1));
        for (int i = 2; i < 14; i++) {
            // Newest first, position i holds Wax (14 − i): position 2 is Wax 12 and position 13 is
            // Wax 01.
            assertEquals(String.format("Wax %02d", 14 - i), newsText(news, i));
        }
    }

    /**
     * The sign-in that a signed-out FAB tap leads to must come back to the same seller, where the
     * FAB then offers the product choice.
     */
    @Test
    public void signedOutFabAsksToSignInAndComesBackToTheSeller() throws Exception {
        String tag = "" + System.nanoTime();
        Seed seller = seller("Cook " + tag, "soup");
        new Seed(server.url()).user("guest" + tag + "@example.com", "secret1", "Guest");
        SellerPublicProfileActivity activity = openLink(seller.sellerId, "Cook " + tag);
        activity.findViewById(R.id.fab).performClick();
        assertEquals(activity.getString(R.string.error_not_login_to_subscribe), SellersCatalogueTest.snackbar(activity));
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();

        Intent toLogin = SellersCatalogueTest.next(activity, LoginActivity.class);
        // The login screen is built from the intent the snackbar action started, so it carries
        // what that intent carries about the way back.
        final Activity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((TextView) login.findViewById(R.id.sign_in_email)).setText("guest" + tag + "@example.com");
        ((TextView) login.findViewById(R.id.sign_in_password)).setText("secret1");
        login.findViewById(R.id.sign_in_button).performClick();
        waitFor("the return to the seller", new Condition() {
            @Override
            public boolean met() {
                return login.isFinishing();
            }
        });
        // After sign-in the login screen starts the profile again, and the new profile now knows
        // the user.
        SellerPublicProfileActivity back = open(SellersCatalogueTest.next(login, SellerPublicProfileActivity.class), "Cook " + tag);
        back.findViewById(R.id.fab).performClick();
        idle();
        // With a signed-in user, the FAB opens the dialog that offers all products.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.all_products).isShown());
    }

    /** The system's part of up navigation: it takes the up intent (and would bring up that screen). */
    @Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
    public static class UpNavigation {
        /**
         * The intent from the last navigateUpTo call, static so the test can read it after the
         * activity handles up.
         */
        static Intent upIntent;

        /**
         * Returns a proxy for the controller: navigateUpTo is caught and reports success, and
         * every other call goes to a deep proxy made by Robolectric.
         */
        @Implementation
        protected static IActivityClientController getActivityClientController() {
            final Object system = ReflectionHelpers.createDeepProxy(IActivityClientController.class);
            return (IActivityClientController) Proxy.newProxyInstance(UpNavigation.class.getClassLoader(),
                    new Class<?>[]{IActivityClientController.class}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            if (method.getName().equals("navigateUpTo")) {
                                // Argument 1 of navigateUpTo is the up intent.
                                upIntent = (Intent) args[1];
                                return true;
                            }
                            return method.invoke(system, args);
                        }
                    });
        }
    }

    /**
     * Opened the way the map's bottom sheet does, with the seller as JSON and a target tab, the
     * profile filters by a row's tag, subscribes through a row's bell, and on up hands back an
     * intent for the sellers screen with that tab.
     */
    @Test
    @Config(shadows = UpNavigation.class)
    public void productTagFiltersTheNewsTheBellFollowsARowsSubscriptionAndUpReturnsToTheMap() throws Exception {
        String tag = "" + System.nanoTime();
        Seed seller = seller("Patisserie " + tag, "bread", "cakes");
        seller.feed("Rye bread " + tag, "bread");
        seller.feed("Cheesecake " + tag, "cakes");
        new Seed(server.url()).user("guest" + tag + "@example.com", "secret1", "Guest");
        SellersCatalogueTest.signedIn("guest" + tag + "@example.com");
        // As the map's bottom sheet opens it.
        String json = new Gson().toJson(Seller.fromJson(seller.bearer("GET", "api/sellers/" + seller.sellerId, null)));
        // The seller goes in the seller_id extra as Gson JSON of the Seller model, along with
        // targetTab 1.
        Intent intent = new Intent(app(), SellerPublicProfileActivity.class).putExtra("seller_id", json).putExtra("targetTab", 1);
        SellerPublicProfileActivity activity = open(intent, "Patisserie " + tag);
        RecyclerView news = activity.findViewById(R.id.seller_feed);
        SellersCatalogueTest.waitForRows(news, 3);

        // Row 1 is the newest item, the cheesecake, whose tags include "cakes".
        find(row(news, 1).findViewById(R.id.news_tags), "cakes").performClick();
        SellersCatalogueTest.waitForRows(news, 2);
        assertEquals("Cheesecake " + tag, newsText(news, 1));
        assertEquals("cakes", ((TextView) activity.findViewById(R.id.text_filter_criteria)).getText().toString());
        activity.findViewById(R.id.clear_click).performClick();
        SellersCatalogueTest.waitForRows(news, 3);
        // After clearing, the older rye bread is back at position 2.
        assertEquals("Rye bread " + tag, newsText(news, 2));

        waitForFab(activity, R.drawable.ic_notifications_none_white_24dp);
        // The bell on a news row subscribes to the seller too, and the FAB's icon follows it.
        row(news, 1).findViewById(R.id.icon_subscribe).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.all_products).performClick();
        waitForFab(activity, R.drawable.ic_notifications_white_24dp);

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(SellersActivity.class.getName(), UpNavigation.upIntent.getComponent().getClassName());
        // The up intent carries the targetTab given at open, so the sellers screen returns to that
        // tab.
        assertEquals(1, UpNavigation.upIntent.getIntExtra("targetTab", 0));
    }
}
