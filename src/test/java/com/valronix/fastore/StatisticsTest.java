/*
 * Checks the seller statistics screen against counts the server derived from real buyer actions. A
 * verified seller with two products posts two items. Three buyers, each in a town set through the
 * user profile, subscribe, and two of them also read the seller's news before subscribing. The
 * seller then signs in and opens StatisticsActivity. The test polls until the town rows appear and
 * compares views, subscribers and the per-town and per-product rows as "name count" strings.
 */
package com.valronix.fastore;

import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** Job 75: the seller's statistics, counted by the server from what buyers did. */
public class StatisticsTest extends SellerAreaTestCase {

    @Test
    public void viewsSubscribersTownsAndProductsAreShownAsTheServerCountedThem() throws Exception {
        String email = email("stats");
        Seed seller = verifiedUser(email, "Soaps " + email, 60.0, 31.1, "soap", "candles");
        String first = seller.feed("Lavender soap", "soap");
        seller.feed("Beeswax candles", "candles");
        // Takes the first product's id from the seller's own record. This is the soap product that
        // the first buyer restricts its subscription to.
        String soap = new JSONObject(seller.bearer("GET", "api/sellers/me", null))
                .getJSONArray("products").getJSONObject(0).getString("_id");

        // Buyers from Kyiv (two) and Lviv subscribe; one only to soap. They read the news four times.
        String[] towns = {"town_kyiv", "town_kyiv", "town_lviv"};
        for (int i = 0; i < towns.length; i++) {
            Seed buyer = new Seed(server.url()).user(email("buyer"), "secret1", "Buyer");
            buyer.bearer("PATCH", "api/users/me", new JSONObject().put("placeId", towns[i]).toString());
            JSONObject subscription = new JSONObject().put("channel", seller.sellerId).put("channelType", "seller");
            // Buyer 0 subscribes to soap only and lists the seller's news through an author
            // filter. Buyer 1 opens the first item twice. Buyer 2 only subscribes.
            if (i == 0) {
                subscription.put("extra", new JSONObject().put("activeTags", new JSONArray().put(soap)));
                buyer.bearer("GET", "api/feeds?filter=" + URLEncoder.encode(
                        new JSONObject().put("author", seller.sellerId).toString(), "UTF-8"), null);
            } else if (i == 1) {
                buyer.bearer("GET", "api/feeds/" + first, null);
                buyer.bearer("GET", "api/feeds/" + first, null);
            }
            // Every buyer subscribes after any reading, so all three count as subscribers.
            buyer.bearer("POST", "api/subscriptions", subscription.toString());
        }

        signIn(email, "secret1", true);
        deviceAt(60.0, 31.1);
        final StatisticsActivity stats = open(StatisticsActivity.class);
        waitFor("the statistics", new Condition() {
            @Override
            public boolean met() {
                // The statistics load asynchronously, so the first town row is the sign they have
                // arrived.
                return ((ViewGroup) stats.findViewById(R.id.city_container)).getChildCount() > 0;
            }
        });
        // The expected 4 views combine buyer 0's listing of the seller's two items with buyer 1's
        // two reads. The soap count of 3 includes all three subscribers, while candles gets only
        // the 2 who subscribed without a product restriction.
        assertEquals("4", text(stats, R.id.feed_views));
        assertEquals("3", text(stats, R.id.feed_subscribers));
        assertEquals("[Kyiv 2, Lviv 1]", rows(stats.findViewById(R.id.city_container)));
        assertEquals("[soap 3, candles 2]", rows(stats.findViewById(R.id.tag_container)));
    }

    private static String rows(ViewGroup container) {
        List<String> rows = new ArrayList<>();
        // Joins each row's name and number with a space, and List.toString gives the "[a, b]" form
        // that the assertions compare.
        for (int i = 0; i < container.getChildCount(); i++) {
            rows.add(((TextView) container.getChildAt(i).findViewById(R.id.row_name)).getText() + " "
                    + ((TextView) container.getChildAt(i).findViewById(R.id.number_value)).getText());
        }
        return rows.toString();
    }
}
