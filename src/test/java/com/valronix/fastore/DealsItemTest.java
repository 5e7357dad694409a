/*
 * These tests drive NewsActivity under Robolectric against a test server seeded through Seed, then
 * tap parts of list rows and check counts, dialogs, started intents and server records. shop seeds
 * a seller with two items at a point. row finds a laid-out row by its exact news text. click taps
 * a view inside that row, popupItem picks an entry of the latest popup, and dialog returns the
 * latest dialog after idling. Each test uses its own coordinate, and the item texts carry that
 * latitude, so rows from different tests have different texts.
 */
package com.valronix.fastore;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What a person does on a news item of the deals list, and the seller's create button.
 */
public class DealsItemTest extends DealsCase {

    /**
     * The tagged item gets all four tags and the plain item only the last one. With four tags the
     * row shows three plus "...", and filtering by TAGS[0] keeps the tagged item but drops the
     * plain one.
     */
    static final String[] TAGS = {"handmade ceramic mugs", "wooden cutting boards", "linen kitchen towels", "beeswax candles"};

    /** A seller with a tagged and a plain news item at the point; returns the seller. */
    static Seed shop(double lat, double lng) throws Exception {
        // The seller offers all four tags as products. The latitude is part of the shop name, so
        // shop(9.3, 109.3) yields "Item shop 9.3", which the later intent and geo checks look for.
        Seed shop = new Seed(server.url()).user(email("shop"), "secret1", "Ivan").seller("Item shop " + lat, lat, lng, TAGS);
        shop.feed("Item deal with tags " + lat, TAGS);
        // Only TAGS[3], so a filter on any of the first three tags hides this item.
        shop.feed("Item plain deal " + lat, TAGS[3]);
        return shop;
    }

    /**
     * Only children currently attached to the list are searched, so the row must be laid out on
     * screen. The first child whose news_text equals the text exactly is returned. The one-element
     * array carries the match out of the anonymous Condition, which can only capture final locals.
     */
    static View row(final RecyclerView list, final String text) {
        final View[] found = new View[1];
        waitFor("the row " + text, new Condition() {
            @Override
            public boolean met() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView news = list.getChildAt(i).findViewById(R.id.news_text);
                    // contentEquals compares the text as a CharSequence, so spanned text from the
                    // view matches a plain String.
                    if (news != null && text.contentEquals(news.getText())) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        // Holds the child stored by the check that returned true.
        return found[0];
    }

    /**
     * The row is looked up again on every call, so a view recycled after an earlier update is
     * found by its text, not reused stale. idle lets the work posted by the click run before the
     * caller asserts.
     */
    static void click(RecyclerView list, String text, int viewId) {
        row(list, text).findViewById(viewId).performClick();
        idle();
    }

    static void popupItem(int position) {
        // The latest popup's content is taken to be a ListView whose children follow the menu
        // order.
        ListView items = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        // position serves as the child index, the position and the id, so it must be an entry that
        // is already laid out.
        items.performItemClick(items.getChildAt(position), position, position);
        idle();
    }

    static AlertDialog dialog() {
        // Idling first lets a dialog shown from posted work appear before the latest one is read.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aBuyerVotesSubscribesReportsAndOpensTheSellerToDialAndMap() throws Exception {
        shop(9.3, 109.3);
        String email = email("buyer");
        Seed buyer = new Seed(server.url()).user(email, "secret1", "Bea");
        signInUser(email);
        deviceAt(9.3, 109.3);
        NewsActivity news = launch();
        RecyclerView all = list(news, 0);
        RecyclerView my = list(news, 1);
        String plain = "Item plain deal 9.3";
        String tagged = "Item deal with tags 9.3";

        // After a like the count reads 1 and dislike is disabled on that row.
        click(all, plain, R.id.icon_like);
        waitForText(row(all, plain).findViewById(R.id.count_like), "1");
        assertFalse(row(all, plain).findViewById(R.id.icon_dislike).isEnabled());
        // A dislike on the other item drives its count to -1.
        click(all, tagged, R.id.icon_dislike);
        waitForText(row(all, tagged).findViewById(R.id.count_like), "-1");

        click(all, plain, R.id.icon_subscribe);
        // Subscribing to all products moves the plain item into the second list (index 1).
        dialog().findViewById(R.id.all_products).performClick();
        waitForText(my, plain);
        click(all, plain, R.id.icon_subscribe);
        // A second tap on subscribe followed by the positive button ends the subscription, so the
        // second list shows its empty text.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(my, news.getString(R.string.empty_text_news_subscribe));

        click(all, plain, R.id.icon_subscribe);
        dialog().findViewById(R.id.select_products).performClick();
        AlertDialog products = dialog();
        // The fourth entry of the product picker is checked, and the server then stores exactly
        // that one tag in activeTags.
        products.getListView().performItemClick(products.getListView().getChildAt(3), 3, 3);
        products.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(my, tagged);
        JSONObject subscription = new JSONArray(buyer.bearer("GET", "api/subscriptions", null)).getJSONObject(0);
        assertEquals(1, subscription.getJSONObject("extra").getJSONArray("activeTags").length());

        click(all, plain, R.id.icon_bottom_menu);
        // The first popup entry is the report. The intent carries the extra 2001 and the item's
        // JSON, which contains its text.
        popupItem(0);
        Intent report = shadowOf(news).getNextStartedActivity();
        assertEquals(2001, report.getIntExtra("report_news", 0));
        assertTrue(report.getStringExtra("report_news_json").contains(plain));
        open(FeedbackActivity.class, report);

        // Tapping the row body opens the seller profile. The seller_id extra contains the shop
        // name, and NewsActivity is named as the parent.
        click(all, plain, R.id.row_click);
        Intent seller = shadowOf(news).getNextStartedActivity();
        assertTrue(seller.getStringExtra("seller_id").contains("Item shop 9.3"));
        assertEquals(NewsActivity.class.getName(), seller.getStringExtra("parentActivity"));
        final SellerPublicProfileActivity profile = open(SellerPublicProfileActivity.class, seller);
        // The header views are only checked once the profile has built them, so the phone block
        // can be tapped.
        waitFor("the seller header", new Condition() {
            @Override
            public boolean met() {
                return profile.findViewById(R.id.phone_block) != null;
            }
        });
        profile.findViewById(R.id.phone_block).performClick();
        Intent dial = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+380441234567", dial.getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        profile.findViewById(R.id.location_block).performClick();
        Intent map = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The map intent puts the seller's coordinates in q and the URL-encoded name in
        // parentheses. For example, "Item shop 9.3" becomes Item%20shop%209.3.
        assertEquals("geo:0,0?z=16&q=9.3,109.3(Item%20shop%209.3)", map.getDataString());
    }

    @Test
    public void signedOutVotesAndSubscriptionsAskForSignInAndTagsExpandAndFilter() throws Exception {
        // No one is signed in here, so votes and subscriptions only raise a snack.
        shop(9.6, 109.6);
        deviceAt(9.6, 109.6);
        NewsActivity news = launch();
        RecyclerView all = list(news, 0);
        String tagged = "Item deal with tags 9.6";
        click(all, tagged, R.id.icon_subscribe);
        assertEquals(news.getString(R.string.error_not_login_to_subscribe), snack(news));
        click(all, tagged, R.id.icon_like);
        assertEquals(news.getString(R.string.error_not_login_to_vote), snack(news));
        // The snack action opens LoginActivity and names NewsActivity as the parent to return to.
        Intent login = snackAction(news);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(NewsActivity.class.getName(), login.getStringExtra("parentActivity"));

        ViewGroup tags = row(all, tagged).findViewById(R.id.news_tags);
        // Four tags show as the first three followed by a "..." chip. Tapping that chip, child 3,
        // replaces it with all four tags.
        assertEquals(Arrays.asList(TAGS[0], TAGS[1], TAGS[2], "..."), texts(tags));
        tags.getChildAt(3).performClick();
        assertEquals(Arrays.asList(TAGS), texts(tags));

        // Tapping a tag filters the list by it. The clear button appears and the criteria text
        // shows the tag.
        tags.getChildAt(0).performClick();
        idle();
        assertEquals(View.VISIBLE, news.findViewById(R.id.clear_view).getVisibility());
        assertEquals(TAGS[0], ((TextView) news.findViewById(R.id.text_filter_criteria)).getText().toString());
        // The tagged item still shows. The plain one, tagged only with TAGS[3], is filtered out.
        row(all, tagged);
        assertFalse(texts(all).contains("Item plain deal 9.6"));
    }

    @Test
    public void ownItemsAreEditedCopiedAndDeleted() throws Exception {
        String email = email("own");
        // This seller has no tags, and the signed-in user owns the items, so the subscribe icon
        // opens an owner popup instead.
        Seed own = new Seed(server.url()).user(email, "secret1", "Olga").seller("Own shop", 9.9, 109.9);
        own.feed("Own deal to keep");
        String id = own.feed("Own deal to manage");
        signIn(email, "secret1", true);
        deviceAt(9.9, 109.9);
        NewsActivity news = launch();
        RecyclerView all = list(news, 0);

        click(all, "Own deal to manage", R.id.icon_subscribe);
        // Owner popup entries are 0 edit, 1 copy and 2 delete. Edit carries the item id and no
        // copy_feed extra.
        popupItem(0);
        Intent edit = shadowOf(news).getNextStartedActivity();
        assertEquals(id, edit.getStringExtra("news_id"));
        assertFalse(edit.hasExtra("copy_feed"));
        waitForText(open(EditNewsActivity.class, edit).getWindow().getDecorView(), "Own deal to manage");

        click(all, "Own deal to manage", R.id.icon_subscribe);
        // Copy carries the same id with copy_feed set to true.
        popupItem(1);
        Intent copy = shadowOf(news).getNextStartedActivity();
        assertEquals(id, copy.getStringExtra("news_id"));
        assertTrue(copy.getBooleanExtra("copy_feed", false));

        click(all, "Own deal to manage", R.id.icon_subscribe);
        popupItem(2);
        // Delete asks first. After the positive button, the adapter drops from two items to one,
        // and only the item kept by the test stays.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final RecyclerView list = all;
        waitFor("the row removed", new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter().getItemCount() == 1;
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(texts(list).contains("Own deal to keep"));
        assertFalse(texts(list).contains("Own deal to manage"));
    }

    @Test
    public void theCreateButtonRefusesUnpaidAndUnpublishedSellersAndOpensTheEditorOtherwise() throws Exception {
        String email = email("fab");
        // A fresh seller is unpaid, so the create button only shows a snack whose action leads to
        // billing.
        Seed seller = new Seed(server.url()).user(email, "secret1", "Fabian").seller("Fab shop", 10.2, 110.2);
        signIn(email, "secret1", true);
        deviceAt(10.2, 110.2);
        NewsActivity news = launch();
        View fab = news.findViewById(R.id.fab);
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        assertEquals(news.getString(R.string.unpaid_create_news), snack(news));
        assertEquals(SellerBillingActivity.class.getName(), snackAction(news).getComponent().getClassName());

        // The verify and buy-subscription calls make the seller paid. The PATCH then unpublishes
        // it, so the next attempt fails for a different reason.
        seller.bearer("POST", "api/sellers/me/verify", "{\"productId\":\"fm_10\",\"transactionId\":\"" + email
                + "\",\"receipt\":{\"data\":\"{}\",\"signature\":\"\"}}");
        seller.bearer("POST", "api/sellers/me/buy-subscription", "{\"period\":1,\"autoProlong\":false}");
        seller.bearer("PATCH", "api/sellers/" + seller.sellerId, "{\"published\":false}");
        // A relaunch is needed, because the running screen still holds the seller as it was before
        // the server changes.
        signInAgain(email, false);
        news = launch();
        news.findViewById(R.id.fab).performClick();
        assertEquals(news.getString(R.string.unpublished_create_news), snack(news));

        // Once the seller is both paid and published, the button opens the editor.
        seller.bearer("PATCH", "api/sellers/" + seller.sellerId, "{\"published\":true}");
        signInAgain(email, true);
        news = launch();
        news.findViewById(R.id.fab).performClick();
        open(EditNewsActivity.class, shadowOf(news).getNextStartedActivity());
    }

    /**
     * Signs in again and waits until the AppFacade's current seller is paid and its published flag
     * equals the expected one. Only then does a launch reflect the server changes made just
     * before.
     */
    static void signInAgain(String email, final boolean published) {
        signIn(email, "secret1", true);
        waitFor("the paid seller loaded", new Condition() {
            @Override
            public boolean met() {
                return !AppFacade.getInstance().getCurrentSeller().isUnpaid()
                        && AppFacade.getInstance().getCurrentSeller().isPublished() == published;
            }
        });
    }
}
