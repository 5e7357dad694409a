package com.valronix.fastore;

import android.widget.Button;

import com.valronix.fastore.common.TipHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 82, 96: the seller tools from the panel's "tools" row: its lesson, the auto-post switches. */
public class SellerToolsTest extends SellerAreaTestCase {

    @Test
    public void theLessonShowsFirstThenEachAutoPostSwitchIsSavedOnTheServer() throws Exception {
        final Seed seed = paidSeller("tools", 59.9, 31.1, null, "nails");
        SellersToolsActivity tools = open(SellersToolsActivity.class);

        // The tools lesson: two pages, then "got it" closes it
        assertTrue(TipHelper.isLessonShown());
        Button next = tools.findViewById(R.id.lesson_overlay_next);
        next.performClick();
        assertEquals(app().getString(R.string.lesson_overlay_got_it), next.getText().toString());
        next.performClick();
        assertFalse(TipHelper.isLessonShown());

        // Facebook on, then off again: each time saved on the server and kept by the app
        for (final boolean on : new boolean[]{true, false}) {
            tools.findViewById(R.id.facebook_share_switch).performClick();
            waitFor("the switch saved", new Condition() {
                @Override
                public boolean met() {
                    return onServer(seed).optBoolean("postFB") == on && AppFacade.getInstance().getCurrentSeller().isPostFB() == on;
                }
            });
        }
        tools.findViewById(R.id.google_share_switch).performClick();
        waitFor("Google+ saved", new Condition() {
            @Override
            public boolean met() {
                return onServer(seed).optBoolean("postGP");
            }
        });
        assertFalse(onServer(seed).getBoolean("postVK"));
    }
}
