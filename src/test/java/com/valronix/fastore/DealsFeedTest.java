/*
 * Tests the two deal tabs of NewsActivity against sellers seeded on the server: the all tab's
 * paging, refresh and offline message, the all tab's empty text when no location arrives, and the
 * my tab for signed-out and signed-in users. Each test seeds sellers and deals, places the device,
 * launches, and then polls the lists through the DealsCase helpers, since results arrive
 * asynchronously.
 */
package com.valronix.fastore;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;

import com.valronix.fastore.events.SubscriptionEvent;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The deals tabs on the launcher screen: "all" near the device, "my" of subscribed sellers.
 */
public class DealsFeedTest extends DealsCase {

    static void waitForCount(final RecyclerView list, final int count) {
        waitFor(count + " rows", new Condition() {
            @Override
            public boolean met() {
                // The adapter is null until the first answer is bound.
                return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
            }
        });
    }

    @Test
    public void allDealsNearTheDeviceComeTwentyAPageWithEndlessPagingAndPullToRefresh() throws Exception {
        // 22 deals: a page of 20 leaves 2 for the second page.
        Seed seller = new Seed(server.url()).user(email("feed"), "secret1", "Fay").seller("Feed market", 7.0, 107.0);
        for (int i = 1; i <= 22; i++) {
            seller.feed("Feed deal " + i);
        }
        // Half a degree away; the counts of 20 and 22 cover only the near seller's deals.
        new Seed(server.url()).user(email("far"), "secret1", "Far").seller("Far market", 7.5, 107.5).feed("Far deal");
        deviceAt(7.0, 107.0);
        NewsActivity news = launch();
        RecyclerView list = list(news, 0);
        waitForCount(list, 20);

        // Scrolls far past the end to reach the last row and load the next page.
        list.scrollBy(0, 100000);
        waitForCount(list, 22);

        seller.feed("Feed deal after refresh");
        // Refresh starts again from the first page: with 23 deals, the list goes back to 20 rows.
        page(news, 0).onRefresh();
        // The emptied list is scrolled before the new page answers.
        list.scrollBy(0, -3000);
        waitForCount(list, 20);
        list.scrollToPosition(0);
        waitForText(list, "Feed deal after refresh");

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the refresh must end in the no_internet snackbar.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page(news, 0).onRefresh();
        assertEquals(news.getString(R.string.no_internet), snack(news));
    }

    @Test
    public void withoutALocationTheAllTabSaysSoAfterWaiting() {
        NewsActivity news = launch();
        AppFacade.getInstance().getBus().post(new SubscriptionEvent(null));
        // Advances the main looper seven seconds, so the message shown after waiting can appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertTrue(texts(list(news, 0)).contains(news.getString(R.string.empty_location_news)));
    }

    @Test
    public void myDealsOfferSignInWhenSignedOutAndListSubscribedSellersWhenSignedIn() throws Exception {
        Seed followed = new Seed(server.url()).user(email("followed"), "secret1", "Fo").seller("Followed shop", 7.8, 107.8);
        followed.feed("Deal of a followed shop");
        new Seed(server.url()).user(email("other"), "secret1", "Ot").seller("Other shop", 7.8, 107.8).feed("Deal of another shop");
        String buyer = email("buyer");
        // The buyer subscribes to the followed seller only.
        new Seed(server.url()).user(buyer, "secret1", "Bo").bearer("POST", "api/subscriptions",
                new JSONObject().put("channel", followed.sellerId).put("channelType", "seller").toString());
        deviceAt(7.8, 107.8);

        NewsActivity news = launch();
        ((TabLayout) news.findViewById(R.id.news_tabs)).getTabAt(1).select();
        RecyclerView my = list(news, 1);
        waitForText(my, news.getString(R.string.empty_text_news_non_logged));
        // The empty row's button must open login carrying the tab and the parent screen.
        my.findViewById(R.id.empty_row_button).performClick();
        Intent login = shadowOf(news).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(1, login.getIntExtra("currentTab", -1));
        assertEquals(NewsActivity.class.getName(), login.getStringExtra("parentActivity"));

        signInUser(buyer);
        // A fresh launch picks up the signed-in user.
        news = launch();
        ((TabLayout) news.findViewById(R.id.news_tabs)).getTabAt(1).select();
        my = list(news, 1);
        waitForText(my, "Deal of a followed shop");
        assertFalse(texts(my).contains("Deal of another shop"));
    }
}

