/*
 * Each test signs a freshly seeded user into the app and opens the profile screen as a real
 * activity. It drives the screen's views and then checks the outcome twice: in the app's own
 * state, and on the stub server through a separate Seed session that has its own token. The
 * helpers profileOf, me, refused and waitLinked hold these shared steps. The tests cover profile
 * edits and their validation, linking and unlinking every network followed by logout, account
 * deletion, and replay of a call after its token expires.
 */
package com.valronix.fastore;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.valronix.fastore.models.User;
import com.twitter.sdk.android.Twitter;
import com.vk.sdk.VKSdk;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static com.valronix.fastore.LoginTest.NETWORKS;
import static com.valronix.fastore.LoginTest.click;
import static com.valronix.fastore.LoginTest.email;
import static com.valronix.fastore.LoginTest.follow;
import static com.valronix.fastore.LoginTest.snack;
import static com.valronix.fastore.LoginTest.socialSignIn;
import static com.valronix.fastore.LoginTest.str;
import static com.valronix.fastore.LoginTest.type;
import static com.valronix.fastore.LoginTest.waitSnack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The user profile (#95) and a session that outlives its access token (#5).
 */
public class AccountTest extends AppTestCase {

    /** A signed-in user (Kyiv, a phone) on the profile screen as the drawer opens it. */
    static UserProfileActivity profileOf(String email) throws Exception {
        // The password seeded here must match the one that signIn, me and refused use.
        new Seed(server.url()).user(email, "secret1", "Uma");
        signIn(email, "secret1", false);
        // setup drives the activity through create, start and resume, so its views exist and its
        // first loads are under way.
        return Robolectric.buildActivity(UserProfileActivity.class, new Intent(app(), UserProfileActivity.class)).setup().get();
    }

    static JSONObject me(String email, String password) throws Exception {
        // A separate Seed signs in with its own token, so the result shows the server's state
        // regardless of the app's session.
        return new JSONObject(new Seed(server.url()).signIn(email, password).bearer("GET", "api/users/me", null));
    }

    /**
     * Passes only when signIn throws an IllegalStateException whose message contains
     * invalid_grant; any other exception propagates and fails the test.
     */
    static void refused(String email, String password) throws Exception {
        try {
            new Seed(server.url()).signIn(email, password);
            fail("signed in after all");
        } catch (IllegalStateException expected) {
            assertTrue(expected.getMessage().contains("invalid_grant"));
        }
    }

    @Test
    public void showsAndSavesTheUsersDataWithItsChecks() throws Exception {
        String email = email("profile");
        final UserProfileActivity profile = profileOf(email);
        final AutoCompleteTextView city = profile.findViewById(R.id.profile_city);
        // The city is filled in asynchronously once the user data loads, so it has to be polled
        // for.
        waitFor("the home town shown", new Condition() {
            @Override
            public boolean met() {
                return "Kyiv".equals(city.getText().toString());
            }
        });
        assertEquals(email, ((TextView) profile.findViewById(R.id.profile_email)).getText().toString());
        assertEquals("+380441234567", ((TextView) profile.findViewById(R.id.profile_phone)).getText().toString());
        assertEquals(str(R.string.profile_email_not_verified), ((TextView) profile.findViewById(R.id.profile_verified)).getText().toString());

        // An empty email must be refused on the screen with the data-error snackbar.
        type(profile, R.id.profile_email, "");
        click(profile, R.id.profile_save);
        assertEquals(str(R.string.profile_error_data), snack(profile));

        type(profile, R.id.profile_email, email);
        type(profile, R.id.profile_name, "Uma Renamed");
        // A partial name; the wait requires exactly one prediction, with place id town_lviv.
        city.setText("Lvi");
        waitFor("Lviv offered", new Condition() {
            @Override
            public boolean met() {
                return city.getAdapter().getCount() == 1
                        && "town_lviv".equals(((AutocompletePrediction) city.getAdapter().getItem(0)).getPlaceId());
            }
        });
        // Calls the listener directly with position 0, as if the user had picked the first
        // prediction; idle then runs the main-looper work the pick posted before saving.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        click(profile, R.id.profile_save);
        waitSnack(profile, R.string.profile_snack_saved);
        JSONObject me = me(email, "secret1");
        assertEquals("Uma Renamed", me.getString("name"));
        assertEquals("town_lviv", me.getString("placeId"));
        // Compared within 0.1, so small differences in the stored coordinate still pass.
        assertEquals(49.8, me.getJSONArray("homeLocation").getDouble(0), 0.1);
    }

    /**
     * Same order as NETWORKS, so index i names the same network here, in NETWORKS and in the app
     * flags built in waitLinked.
     */
    static final int[] SWITCHES = {R.id.switch_facebook, R.id.switch_google, R.id.switch_twitter, R.id.switch_vk};

    /** Waits until the server and the app have the network linked or not; the switch shows it. */
    static void waitLinked(UserProfileActivity profile, final int i, final boolean linked, final Seed account) {
        // Both the app's flag and the server's linkedAccounts entry must agree before the switch
        // is checked.
        waitFor(NETWORKS[i] + " linked " + linked, new Condition() {
            @Override
            public boolean met() {
                User user = AppFacade.getInstance().getCurrentUser();
                boolean[] app = {user.isFacebookAttached(), user.isGoogleAttached(), user.isTwitterAttached(), user.isVkAttached()};
                try {
                    // Condition.met cannot throw checked exceptions, so a failed server read is
                    // rethrown unchecked and ends the wait.
                    return app[i] == linked && new JSONObject(account.bearer("GET", "api/users/me", null))
                            .getJSONObject("linkedAccounts").has(NETWORKS[i]) == linked;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
        assertEquals(linked, ((SwitchCompat) profile.findViewById(SWITCHES[i])).isChecked());
    }

    @Test
    public void linksAndUnlinksEachSocialAccountThenLogsOutOfAll() throws Exception {
        String email = email("social");
        UserProfileActivity profile = profileOf(email);
        Seed account = new Seed(server.url()).signIn(email, "secret1");
        // Each network is linked and confirmed before the next starts, so the linking steps never
        // overlap.
        for (int i = 0; i < SWITCHES.length; i++) {
            socialSignIn(profile, SWITCHES[i], NETWORKS[i]);
            waitLinked(profile, i, true, account);
        }
        for (int i = 0; i < SWITCHES.length; i++) {
            // Clicking a switch that is on unlinks that network.
            click(profile, SWITCHES[i]);
            waitLinked(profile, i, false, account);
        }

        // Copies the app's access token before logout so the server can be asked later whether
        // that token still works.
        final Seed app = new Seed(server.url());
        app.token = AppFacade.getInstance().getAuth().getAccessToken();
        click(profile, R.id.profile_logout);
        follow(profile, LoginActivity.class);
        assertFalse(AppFacade.getInstance().isLoggedIn());
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(VKSdk.isLoggedIn());
        assertNull(Twitter.getSessionManager().getActiveSession());
        // Only a 401 ends the wait; a successful read or any other error keeps polling until
        // waitFor times out.
        waitFor("the server session ended", new Condition() {
            @Override
            public boolean met() {
                try {
                    app.bearer("GET", "api/users/me", null);
                    return false;
                } catch (Exception e) {
                    return e.getMessage().contains("401");
                }
            }
        });
    }

    @Test
    public void deletesTheAccountAfterConfirmation() throws Exception {
        String email = email("delete");
        UserProfileActivity profile = profileOf(email);
        // Deletion waits for the confirmation dialog; its positive button carries it out.
        click(profile, R.id.profile_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(profile, LoginActivity.class);
        assertFalse(AppFacade.getInstance().isLoggedIn());
        // After deletion the server must refuse a password sign-in.
        refused(email, "secret1");
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedAndTheCallReplayed() throws Exception {
        String email = email("refresh");
        UserProfileActivity profile = profileOf(email);
        final String first = AppFacade.getInstance().getAuth().getAccessToken();
        // Creating the services the app started triggers a refresh, seen as a change of access
        // token.
        runStartedServices();
        waitFor("the refresh at service start", new Condition() {
            @Override
            public boolean met() {
                return !first.equals(AppFacade.getInstance().getAuth().getAccessToken());
            }
        });
        String second = AppFacade.getInstance().getAuth().getAccessToken();
        // With every token expired on the server, the save has to get a fresh token and repeat its
        // call; the new name on the server and a third token show that both happened.
        server.expireAccessTokens();
        type(profile, R.id.profile_name, "After refresh");
        click(profile, R.id.profile_save);
        waitSnack(profile, R.string.profile_snack_saved);
        assertEquals("After refresh", me(email, "secret1").getString("name"));
        assertNotEquals(second, AppFacade.getInstance().getAuth().getAccessToken());
    }
}
