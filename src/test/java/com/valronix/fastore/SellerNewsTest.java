/*
 * Robolectric tests of the seller's own news screen, run against a seeded server. Each test builds
 * a verified user with a seller and feed items through Seed, signs in, places the device, opens
 * SellersNewsActivity and checks the RecyclerView rows, the tag filter or the add-news button.
 * Seeding, including the PATCH that pins an item, happens before the screen opens, because the
 * screen reads the feed when it loads.
 */
package com.valronix.fastore;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valronix.fastore.adapters.NewsHolder;
import com.valronix.fastore.common.TipHelper;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 68-72: the seller's own news list (the panel's "news" row). */
public class SellerNewsTest extends SellerAreaTestCase {

    /**
     * The first page holds the pinned item plus the 20 newest loaves, scrolling to its end fetches
     * the rest, and a tag filter must ignore a page that is still loading when the tag is chosen.
     */
    @Test
    public void theListShowsThePinnedItemFirstPagesOnAndFiltersByTag() throws Exception {
        String email = email("news");
        Seed seed = verifiedUser(email, "Bakery " + email, 59.2, 30.9, "bread", "cakes");
        String pinned = seed.feed("Open on Sundays", "cakes");
        // Odd i gets "cakes" and even i gets "bread", so the 21 loaves split into 11 cakes (1, 3 …
        // 21) and 10 bread; with the pinned cakes item, the cakes filter later expects 12 rows.
        for (int i = 1; i <= 21; i++) {
            seed.feed("Loaf number " + i, i % 2 == 0 ? "bread" : "cakes");
        }
        // The pinned item is chosen by the id that feed() returned, set on the seller record
        // itself.
        seed.bearer("PATCH", "api/sellers/" + seed.sellerId, new JSONObject().put("pinnedFeed", pinned).toString());
        signIn(email, "secret1", true);
        deviceAt(59.2, 30.9);

        // The first visit's lesson hides the button that adds news
        SellersNewsActivity news = open(SellersNewsActivity.class);
        // Lets the screen's queued work, its load and the lesson, run before the FAB is checked.
        idle();
        assertTrue(TipHelper.isLessonShown());
        assertEquals(View.GONE, news.fab.getVisibility());
        // Back first closes the lesson, not the screen, and that is what brings the FAB back.
        news.onBackPressed();
        assertEquals(View.VISIBLE, news.fab.getVisibility());

        final RecyclerView list = news.recyclerView;
        // 21 rows: the pinned item and loaves 21 down to 2, newest first; loaf 1 only arrives with
        // the second page.
        items(list, 21);
        assertEquals("Open on Sundays", row(list, 0).newsText.getText().toString());
        assertEquals("Loaf number 21", row(list, 1).newsText.getText().toString());
        // Binding the last loaded row is what the test relies on to start loading the second page.
        list.scrollToPosition(20);
        row(list, 20);
        waitFor("the second page", new Condition() {
            @Override
            public boolean met() {
                // Scrolls again on every check, because row 21 exists only once the page has
                // arrived and row() can return null before that.
                list.scrollToPosition(21);
                NewsHolder last = row(list, 21);
                return last != null && last.newsText != null && "Loaf number 1".equals(last.newsText.getText().toString());
            }
        });

        // A tag filters the list (the pinned item stays first); the clear bar undoes it
        list.scrollToPosition(0);
        // Row 1 is loaf 21, which is odd and so tagged "cakes"; that is why its first tag view is
        // "cakes".
        TextView tag = (TextView) row(list, 1).tagContainer.getChildAt(0);
        // Lower-cased so that the letter case the tag view shows does not matter.
        assertEquals("cakes", tag.getText().toString().toLowerCase());
        tag.performClick();
        items(list, 12);
        assertEquals(View.VISIBLE, news.findViewById(R.id.clear_view).getVisibility());
        // Clearing brings back the first page only, 21 rows, not the paged 22.
        news.findViewById(R.id.clear_click).performClick();
        items(list, 21);

        // A tag chosen while the next page loads: that page stays out of the filtered list
        list.scrollToPosition(0);
        // The tag view is taken before scrolling away, because row 1's holder can be recycled once
        // the list moves to row 20.
        TextView cakes = (TextView) row(list, 1).tagContainer.getChildAt(0);
        list.scrollToPosition(20);
        row(list, 20);
        // Clicked while the page requested by binding row 20 is still pending.
        cakes.performClick();
        items(list, 12);
        waitForAnswers("the pages");
        // Still 12 after the page arrives: the late unfiltered page is not added to the filtered
        // list.
        assertEquals(12, list.getAdapter().getItemCount());
    }

    /**
     * Filter then clear at once, before the filtered load answers; both loads must settle into one
     * unfiltered list with no duplicates.
     */
    @Test
    public void aTagClearedBeforeItsPageArrivesLeavesTheFullListOnce() throws Exception {
        String email = email("clear");
        Seed seed = verifiedUser(email, "Apiary " + email, 59.2, 30.9, "honey", "wax");
        String pinned = seed.feed("Pinned honey", "honey");
        seed.feed("Candles", "wax");
        seed.feed("Honey deal 02", "honey");
        seed.feed("Honey deal 01", "honey");
        seed.bearer("PATCH", "api/sellers/" + seed.sellerId, new JSONObject().put("pinnedFeed", pinned).toString());
        signIn(email, "secret1", true);
        deviceAt(59.2, 30.9);
        // Row 1 is "Honey deal 01", the newest item, since items are created oldest first and
        // listed newest first.
        SellersNewsActivity news = ownNews();
        RecyclerView list = news.recyclerView;
        items(list, 4);

        ((TextView) row(list, 1).tagContainer.getChildAt(0)).performClick();
        news.findViewById(R.id.clear_click).performClick();
        // one wait for each step of the two loads: the pinned items, then the pages
        waitForAnswers("the pinned items");
        waitForAnswers("the pages");
        // 4 is every item once; the 3 honey items from the dropped filtered load would push the
        // count above 4.
        assertEquals(4, list.getAdapter().getItemCount());
        String[] expected = {"Pinned honey", "Honey deal 01", "Honey deal 02", "Candles"};
        for (int i = 0; i < expected.length; i++) {
            list.scrollToPosition(i);
            assertEquals(expected[i], row(list, i).newsText.getText().toString());
        }
    }

    /**
     * The FAB refuses twice with different messages: first for an unpaid seller, whose snackbar
     * offers billing, then for a paid but unpublished one, which opens nothing.
     */
    @Test
    public void addingNewsIsRefusedUntilTheSellerPaidAndPublished() throws Exception {
        String email = email("unpaid");
        Seed seed = verifiedUser(email, "Kiosk " + email, 59.3, 30.9, "tea");
        signIn(email, "secret1", true);
        deviceAt(59.3, 30.9);
        SellersNewsActivity news = open(SellersNewsActivity.class);
        news.fab.performClick();
        assertEquals(app().getString(R.string.unpaid_create_news), snack(news));
        news.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(SellerBillingActivity.class.getName(),
                shadowOf(news).getNextStartedActivity().getComponent().getClassName());

        paid(seed);
        // Published is turned off explicitly, so that the second refusal can only be about
        // publishing.
        seed.bearer("PATCH", "api/sellers/" + seed.sellerId, "{\"published\":false}");
        // Signing in again makes the app reload the seller; the wait below polls the reloaded
        // current seller.
        signIn(email, "secret1", true);
        waitFor("the paid seller", new Condition() {
            @Override
            public boolean met() {
                return !AppFacade.getInstance().getCurrentSeller().isUnpaid();
            }
        });
        // A fresh screen is opened so it reads the seller as it stands after payment.
        news = open(SellersNewsActivity.class);
        news.fab.performClick();
        assertEquals(app().getString(R.string.unpublished_create_news), snack(news));
        assertNull(shadowOf(news).getNextStartedActivity());
    }
}
