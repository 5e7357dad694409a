/*
 * Exercises e-mail verification, password change and the home button of VerificationActivity
 * against a test server that records the codes it sends. verifyWithTheServersCode is shared by the
 * verification tests. It notes the last code sent, follows into verification, waits for a newer
 * code, submits it, and checks both the profile screen and the server's emailVerified flag. The
 * helpers reused from AccountTest and LoginTest do the typing, clicking, following and snackbar
 * reading.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import static com.valronix.fastore.AccountTest.me;
import static com.valronix.fastore.AccountTest.profileOf;
import static com.valronix.fastore.AccountTest.refused;
import static com.valronix.fastore.LoginTest.click;
import static com.valronix.fastore.LoginTest.email;
import static com.valronix.fastore.LoginTest.follow;
import static com.valronix.fastore.LoginTest.snack;
import static com.valronix.fastore.LoginTest.snackAction;
import static com.valronix.fastore.LoginTest.str;
import static com.valronix.fastore.LoginTest.type;
import static com.valronix.fastore.LoginTest.waitSnack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * E-mail verification (#85, #63), change password (#87) and home from verification (#88).
 */
public class VerificationTest extends AppTestCase {

    /** Follows into verification, enters the code the server sent and ends on the user profile. */
    static void verifyWithTheServersCode(Activity from, final String email) throws Exception {
        // Reads the code sent at registration before following, so the wait below can tell when
        // verification has sent a new one.
        final String registrationCode = server.lastCode(email);
        VerificationActivity verify = follow(from, VerificationActivity.class);
        waitFor("a new code sent", new Condition() {
            @Override
            public boolean met() {
                return !registrationCode.equals(server.lastCode(email));
            }
        });
        // Types the newest code, which the server must accept as the current one.
        type(verify, R.id.received_code, server.lastCode(email));
        click(verify, R.id.submit_code);
        UserProfileActivity profile = follow(verify, UserProfileActivity.class);
        assertEquals(str(R.string.profile_snack_email_verified), snack(profile));
        assertEquals(str(R.string.profile_email_verified),
                ((TextView) profile.findViewById(R.id.profile_verified)).getText().toString());
        // Confirms on the server, through a fresh sign-in, that the flag was saved.
        assertTrue(me(email, "secret1").getBoolean("emailVerified"));
    }

    @Test
    public void verifiesTheEmailFromTheUserProfile() throws Exception {
        String email = email("verify");
        UserProfileActivity profile = profileOf(email);
        click(profile, R.id.profile_verify);
        verifyWithTheServersCode(profile, email);
    }

    @Test
    public void verifiesTheEmailFromTheBecomeSellerRefusal() throws Exception {
        String email = email("seller");
        profileOf(email);
        SellerProfileActivity panel = Robolectric.buildActivity(SellerProfileActivity.class,
                new Intent(app(), SellerProfileActivity.class).putExtra("currentTab", 0)).setup().get();
        click(panel, R.id.sign_up_seller);
        // The user is not verified yet, so becoming a seller is refused with this snackbar. Its
        // action leads into verification.
        assertEquals(str(R.string.error_email_not_verified), snack(panel));
        snackAction(panel);
        verifyWithTheServersCode(panel, email);
    }

    @Test
    public void changesThePasswordAndEndsSignedOutOnTheSignInScreen() throws Exception {
        String email = email("change");
        UserProfileActivity profile = profileOf(email);
        click(profile, R.id.profile_change_password);
        VerificationActivity change = follow(profile, VerificationActivity.class);
        // A wrong current password must be refused with an error snackbar while the screen stays
        // open.
        type(change, R.id.pass_type_current, "wrong1");
        type(change, R.id.pass_type, "changed1");
        type(change, R.id.pass_type_confirm, "changed1");
        click(change, R.id.submit_password);
        waitSnack(change, R.string.error_incorrect_password);

        // Only the current password is retyped. The new password and its confirmation keep their
        // earlier text.
        type(change, R.id.pass_type_current, "secret1");
        click(change, R.id.submit_password);
        LoginActivity login = follow(change, LoginActivity.class);
        assertEquals(str(R.string.login_snack_new_password), snack(login));
        assertFalse(AppFacade.getInstance().isLoggedIn());
        // After the change the old password is refused and the new one signs in.
        refused(email, "secret1");
        me(email, "changed1");
    }

    static Activity home(String mode) {
        // The mode name is passed as a boolean extra set to true, which picks the screen's mode.
        VerificationActivity verification = Robolectric.buildActivity(VerificationActivity.class,
                new Intent(app(), VerificationActivity.class).putExtra(mode, true)).setup().get();
        verification.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Home must finish the screen. The activity is returned so that follow can read which
        // activity it started.
        assertTrue(verification.isFinishing());
        return verification;
    }

    @Test
    public void homeLeadsToSignInFromRecoveryAndToTheProfileOtherwise() throws Exception {
        profileOf(email("home"));
        // Recovery leads back to sign-in, while the change-password and verification modes lead to
        // the profile.
        follow(home(VerificationActivity.RECOVERY_PASSWORD), LoginActivity.class);
        follow(home(VerificationActivity.CHANGE_PASSWORD), UserProfileActivity.class);
        follow(home(VerificationActivity.EMAIL_VERIFICATION), UserProfileActivity.class);
    }
}
