package com.valronix.fastore;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valronix.fastore.common.TipHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 68-72: the seller's own news list from the panel's "news" row. */
public class SellerNewsTest extends AppTestCase {

    @Test
    public void theListShowsThePinnedItemFirstPagesOnAndFiltersByTag() throws Exception {
        String email = SellerSteps.email("news");
        Seed seed = SellerSteps.verifiedUser(email, "Bakery " + email, 59.2, 30.9, "bread", "cakes");
        String pinned = seed.feed("Pinned: open on Sundays", "cakes");
        for (int i = 1; i <= 21; i++) {
            seed.feed("Loaf number " + i, i % 2 == 0 ? "bread" : "cakes");
        }
        seed.bearer("PATCH", "api/sellers/" + seed.sellerId, new JSONObject().put("pinnedFeed", pinned).toString());
        signIn(email, "secret1", true);
        deviceAt(59.2, 30.9);

        final SellersNewsActivity news = Robolectric.buildActivity(SellersNewsActivity.class,
                new Intent(app(), SellersNewsActivity.class)).setup().get();
        // The first visit shows the lesson; the button to add news hides meanwhile
        idle();
        assertTrue(TipHelper.isLessonShown());
        assertEquals(View.GONE, news.fab.getVisibility());
        news.onBackPressed();
        assertEquals(View.VISIBLE, news.fab.getVisibility());

        final RecyclerView list = news.recyclerView;
        waitFor("the first page", new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() == 21;
            }
        });
        assertEquals("Pinned: open on Sundays", SellerSteps.row(list, 0).newsText.getText().toString());
        assertEquals("Loaf number 21", SellerSteps.row(list, 1).newsText.getText().toString());

        // Scrolling to the end loads page 2
        list.scrollToPosition(20);
        list.layout(0, 0, 480, 800);
        waitFor("the second page", new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter().getItemCount() == 22;
            }
        });

        // A tag filters the list, the clear bar undoes it
        list.scrollToPosition(0);
        TextView tag = (TextView) SellerSteps.row(list, 1).tagContainer.getChildAt(0);
        assertEquals("cakes", tag.getText().toString().toLowerCase());
        tag.performClick();
        waitFor("the cakes only", new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter().getItemCount() == 12;
            }
        });
        assertTrue(shownTexts(news).contains("cakes"));
        news.findViewById(R.id.clear_click).performClick();
        waitFor("the whole list again", new Condition() {
            @Override
            public boolean met() {
                return list.getAdapter().getItemCount() == 21;
            }
        });
        assertEquals(View.GONE, news.findViewById(R.id.clear_view).getVisibility());
    }

    @Test
    public void addingNewsIsRefusedUntilTheSellerPaidAndPublished() throws Exception {
        String email = SellerSteps.email("unpaid");
        Seed seed = SellerSteps.verifiedUser(email, "Kiosk " + email, 59.3, 30.9, "tea");
        signIn(email, "secret1", true);
        deviceAt(59.3, 30.9);
        SellersNewsActivity news = Robolectric.buildActivity(SellersNewsActivity.class,
                new Intent(app(), SellersNewsActivity.class)).setup().get();
        news.fab.performClick();
        assertEquals(app().getString(R.string.unpaid_create_news), SellerSteps.snack(news));
        news.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(SellerBillingActivity.class.getName(),
                shadowOf(news).getNextStartedActivity().getComponent().getClassName());

        SellerSteps.paid(seed);
        seed.bearer("PATCH", "api/sellers/" + seed.sellerId, "{\"published\":false}");
        signIn(email, "secret1", true);
        waitFor("the paid seller", new Condition() {
            @Override
            public boolean met() {
                return !AppFacade.getInstance().getCurrentSeller().isUnpaid();
            }
        });
        news = Robolectric.buildActivity(SellersNewsActivity.class, new Intent(app(), SellersNewsActivity.class)).setup().get();
        news.fab.performClick();
        assertEquals(app().getString(R.string.unpublished_create_news), SellerSteps.snack(news));
        assertEquals(null, shadowOf(news).getNextStartedActivity());
    }

}
