/*
 * Robolectric test of the seller panel from the drawer. An unverified user is refused the seller
 * sign-up and offered verification. After verifying with the server's last mailed code and signing
 * in again, sign-up creates an unpublished seller named after the user and shows a lesson that
 * keeps the drawer locked. The test ends by checking that each panel row opens its own screen.
 */
package com.valronix.fastore;

import android.content.Intent;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.valronix.fastore.common.TipHelper;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 61-64: the seller panel (the drawer's "seller" item). */
public class SellerPanelTest extends SellerAreaTestCase {

    @Test
    public void becomingASellerNeedsAVerifiedEmailThenShowsTheRowsTheWarningAndTheLesson() throws Exception {
        String email = email("panel");
        // Only a user is made, with no verification and no seller, so the panel starts in its
        // non-seller state.
        final Seed seed = new Seed(server.url()).user(email, "secret1", "Olena");
        signIn(email, "secret1", false);
        deviceAt(59.45, 30.52);
        SellerProfileActivity panel = open(SellerProfileActivity.class);

        // Unverified: refused, with the offer to verify; the rows do nothing
        panel.findViewById(R.id.sign_up_seller).performClick();
        assertEquals(app().getString(R.string.error_email_not_verified), snack(panel));
        panel.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent verify = shadowOf(panel).getNextStartedActivity();
        assertEquals(VerificationActivity.class.getName(), verify.getComponent().getClassName());
        assertTrue(verify.getBooleanExtra("email_verification", false));
        // Before a seller exists, the rows start nothing.
        panel.findViewById(R.id.row_news).performClick();
        assertNull(shadowOf(panel).getNextStartedActivity());

        // Verified (the code from the e-mail), signed in again: the seller is made
        seed.bearer("POST", "api/users/verify-email/" + server.lastCode(email), "{}");
        // Signing in again makes the app reload the user, whose verified flag the wait below
        // polls.
        signIn(email, "secret1", false);
        waitFor("the verified user", new Condition() {
            @Override
            public boolean met() {
                return AppFacade.getInstance().getCurrentUser().isVerified();
            }
        });
        panel.findViewById(R.id.sign_up_seller).performClick();
        waitFor("the seller and its lesson", new Condition() {
            @Override
            public boolean met() {
                // Waits for both the seller record on the server and the lesson, since both follow
                // the sign-up click.
                return onServer(seed) != null && TipHelper.isLessonShown();
            }
        });
        JSONObject seller = onServer(seed);
        // The seller takes its title from the user's name given to Seed.user().
        assertEquals("Olena", seller.getString("title"));
        assertFalse(seller.getBoolean("published"));
        assertEquals(View.GONE, panel.findViewById(R.id.set_sellers).getVisibility());
        assertTrue(shownTexts(panel).contains(app().getString(R.string.profile_no_data)));

        // The drawer stays shut while the lesson shows
        DrawerLayout drawer = panel.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        panel.onBackPressed();
        // Back closes the lesson, and only then is the drawer unlocked.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));

        // The two arrays are parallel: the row at index i must start the screen at index i.
        int[] rows = {R.id.row_profile, R.id.row_news, R.id.row_stats, R.id.row_billing, R.id.row_tools};
        Class<?>[] screens = {SellersOwnProfileActivity.class, SellersNewsActivity.class, StatisticsActivity.class,
                SellerBillingActivity.class, SellersToolsActivity.class};
        for (int i = 0; i < rows.length; i++) {
            panel.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(panel).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
