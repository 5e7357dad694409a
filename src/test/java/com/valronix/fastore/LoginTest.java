/*
 * Drives the sign-in flows end to end against the seeded test server. These include
 * LoginActivity's field and password errors, and the return to the tab or seller profile the form
 * was opened from. They also cover sign-in with each of four social networks, a cancelled or
 * failed Google sign-in, and password recovery through VerificationActivity. Screens hand over to
 * each other only through started intents. follow waits for the next started intent and builds the
 * activity it names, so each step builds the screen the previous one started. The account state is
 * read from AppFacade's current user.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.vk.sdk.VKServiceActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in (#92), social sign-in (#93), forgot password and recovery (#94, #86). The helpers here
 * serve the other account tests too.
 */
public class LoginTest extends AppTestCase {

    /**
     * Same order as the buttons in eachSocialNetworkSignsInThroughItsOwnAuth. socialSignIn picks
     * its branch by these names, and any other name takes the final Twitter-style branch.
     */
    static final String[] NETWORKS = {"facebook", "google", "twitter", "vk"};

    static String email(String what) {
        // A tag plus nanoTime gives each call an address no earlier account uses.
        return "i7-" + what + System.nanoTime() + "@example.com";
    }

    static String str(int id) {
        return app().getString(id);
    }

    /** Waits until the activity starts another one, then builds that one from the started Intent. */
    static <T extends Activity> T follow(final Activity from, Class<T> expected) {
        waitFor("a screen started by " + from.getLocalClassName(), new Condition() {
            @Override
            public boolean met() {
                // peek leaves the intent queued, so getNextStartedActivity below can still take
                // it.
                return shadowOf(from).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails on the wrong screen before building it, instead of building the expected class
        // from an intent meant for another.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** The first view of that type, or shown view with that id, under root (pager pages repeat ids). */
    static View find(View root, Class<?> type, int id) {
        // The search is a depth-first pre-order walk. && binds tighter than ||, so isShown only
        // guards the id test: a type match is returned even when hidden. Callers pass Void.class
        // to search by id alone, since no view is a Void.
        if (type.isInstance(root) || root.getId() == id && root.isShown()) {
            return root;
        }
        // The instanceof test sits in the loop condition, so leaf views end the loop at once and
        // return null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), type, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static CharSequence error(Activity activity, int layoutId) {
        // Null when the layout shows no error.
        return ((TextInputLayout) activity.findViewById(layoutId)).getError();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // idle runs the work the click posted, such as validation or the start of a request.
        idle();
    }

    /** The text of the snackbar shown last, or null. */
    static String snack(Activity activity) {
        // Looks under the decor view for the design library's snackbar text. Null means no
        // snackbar is showing.
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static void waitSnack(final Activity activity, final int messageId) {
        waitFor(str(messageId), new Condition() {
            @Override
            public boolean met() {
                // equals against a null snack is false, so the wait goes on until the snackbar
                // appears.
                return str(messageId).equals(snack(activity));
            }
        });
    }

    static void snackAction(Activity activity) {
        // Expects a snackbar with an action on screen. Tapping it runs that action, such as
        // opening the sign-in form.
        activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
    }

    static LoginActivity signInForm(Activity from, String email, String password) {
        // Fills both fields but does not submit, so a test can submit when it chooses.
        LoginActivity login = follow(from, LoginActivity.class);
        type(login, R.id.sign_in_email, email);
        type(login, R.id.sign_in_password, password);
        return login;
    }

    static int selectedTab(Activity news) {
        return ((TabLayout) news.findViewById(R.id.news_tabs)).getSelectedTabPosition();
    }

    /**
     * Taps a sign-in button of the network and hands back what the network gives after the user
     * signs in there. Facebook and VK are their real SDKs: Facebook's FacebookActivity answers with
     * a LoginClient.Result for the request; VK's VKServiceActivity runs and its sign-in dialog's
     * page is redirected with the token. Google and Twitter answer through their stand-ins' extras.
     */
    static void socialSignIn(Activity host, int button, String network) throws Exception {
        click(host, button);
        Intent started = shadowOf(host).getNextStartedActivity();
        String token = network + System.nanoTime();
        Intent result;
        if (network.equals("facebook")) {
            // Facebook branch: the request parcel comes from the bundle of the started intent.
            // LoginClient.Result's createTokenResult is looked up by reflection, and setAccessible
            // lets it be invoked whatever its visibility.
            Parcelable request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            Method create = Class.forName("com.facebook.login.LoginClient$Result")
                    .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            create.setAccessible(true);
            // The AccessToken uses the generated token as both token and user id, with "email" as
            // its only permission and null for its remaining arguments.
            result = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request,
                    new AccessToken(token, FacebookSdk.getApplicationId(), token, Collections.singleton("email"),
                            null, null, null, null, null)));
        } else if (network.equals("vk")) {
            // VK branch: the real VKServiceActivity runs with the started intent. Its sign-in
            // dialog's WebView is then found by type, passing id 0.
            VKServiceActivity service = Robolectric.buildActivity(VKServiceActivity.class, started).setup().get();
            idle();
            WebView page = (WebView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class, 0);
            // Feeding the redirect URL to the page's WebViewClient lets the SDK read the token
            // from the fragment. It then sets RESULT_OK and a result intent, which are checked and
            // reused below.
            shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
                    "https://oauth.vk.com/blank.html#access_token=" + token + "&user_id=42&expires_in=0&secret=s");
            idle();
            assertEquals(Activity.RESULT_OK, shadowOf(service).getResultCode());
            result = shadowOf(service).getResultIntent();
        } else if (network.equals("google")) {
            // Google branch: the started intent must carry the sign-in action. The result hands
            // the token back as the ID token extra.
            assertEquals(GoogleSignInApi.ACTION_SIGN_IN, started.getAction());
            result = new Intent().putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, token);
        } else {
            // Twitter branch: the result carries the token, secret, user id and screen name as
            // plain extras.
            result = new Intent().putExtra("token", token).putExtra("secret", "s").putExtra("user_id", 7L)
                    .putExtra("screen_name", "tw");
        }
        // Hands RESULT_OK and the network's result to the host's onActivityResult, paired with the
        // intent it started.
        shadowOf(host).receiveResult(started, Activity.RESULT_OK, result);
    }

    @Test
    public void signInFromTheDrawerReturnsToTheTabItWasOpenedFrom() throws Exception {
        String email = email("drawer");
        new Seed(server.url()).user(email, "secret1", "Dora");
        deviceAt(7.1, 7.1);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ((TabLayout) news.findViewById(R.id.news_tabs)).getTabAt(1).select();
        DrawerLayout drawer = news.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) news.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_login, 0);
        // Closing the drawer lets the screen act on the tapped item. There is no idle here,
        // because follow below waits for the login screen to start.
        drawer.closeDrawer(GravityCompat.START, false);

        LoginActivity login = signInForm(news, email, "secret1");
        click(login, R.id.sign_in_button);
        assertEquals(1, selectedTab(follow(login, NewsActivity.class)));
        assertEquals("Dora", AppFacade.getInstance().getCurrentUser().getName());
    }

    @Test
    public void signInPromptShowsFieldAndPasswordErrorsThenSignsIn() throws Exception {
        String email = email("prompt");
        new Seed(server.url()).user(email, "secret1", "Pavel");
        deviceAt(7.2, 7.2);
        final NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        ((TabLayout) news.findViewById(R.id.news_tabs)).getTabAt(1).select();
        // Signed out, tab 1 shows a prompt row whose button opens sign-in. It is found by id and
        // visibility because pager pages repeat ids, and polled because the tab fills
        // asynchronously.
        waitFor("the sign-in prompt on my deals", new Condition() {
            @Override
            public boolean met() {
                return find(news.getWindow().getDecorView(), Void.class, R.id.empty_row_button) != null;
            }
        });
        find(news.getWindow().getDecorView(), Void.class, R.id.empty_row_button).performClick();

        // Empty fields: both required errors must show, and nothing is sent.
        LoginActivity login = signInForm(news, "", "");
        click(login, R.id.sign_in_button);
        assertEquals(str(R.string.error_field_required), error(login, R.id.layout_sign_in_email));
        assertEquals(str(R.string.error_password_required), error(login, R.id.layout_sign_in_password));

        type(login, R.id.sign_in_email, email);
        type(login, R.id.sign_in_password, "wrong1");
        click(login, R.id.sign_in_button);
        // A wrong password must bring the incorrect-data snackbar and start no screen.
        waitSnack(login, R.string.error_incorrect_login_data);
        assertNull(shadowOf(login).peekNextStartedActivity());

        type(login, R.id.sign_in_password, "secret1");
        click(login, R.id.sign_in_button);
        assertEquals(1, selectedTab(follow(login, NewsActivity.class)));
    }

    @Test
    public void signInFromASellersProfileReturnsToThatSeller() throws Exception {
        String email = email("fan");
        new Seed(server.url()).user(email, "secret1", "Fan");
        Seed seller = new Seed(server.url()).user(email("shop"), "secret1", "Olga")
                .seller("Olga's flowers", 7.3, 7.3, "roses");
        Intent open = new Intent(app(), SellerPublicProfileActivity.class)
                .putExtra("seller_id", seller.bearer("GET", "api/sellers/" + seller.sellerId, null))
                .putExtra("parentActivity", "com.valronix.fastore.NewsActivity");
        SellerPublicProfileActivity profile = Robolectric.buildActivity(SellerPublicProfileActivity.class, open).setup().get();
        // Subscribing while signed out shows a snackbar, and its action opens the sign-in form.
        click(profile, R.id.fab);
        assertEquals(str(R.string.error_not_login_to_subscribe), snack(profile));
        snackAction(profile);

        LoginActivity login = signInForm(profile, email, "secret1");
        click(login, R.id.sign_in_button);
        SellerPublicProfileActivity back = follow(login, SellerPublicProfileActivity.class);
        assertEquals(seller.sellerId, new JSONObject(back.getIntent().getStringExtra("seller_id")).getString("_id"));
    }

    @Test
    public void eachSocialNetworkSignsInThroughItsOwnAuth() throws Exception {
        int[] buttons = {R.id.sign_in_facebook, R.id.sign_in_google, R.id.sign_in_twitter, R.id.sign_in_vk};
        for (int i = 0; i < buttons.length; i++) {
            // Each network gets a new LoginActivity. clearUser at the end of each pass makes sure
            // the provider wait cannot be met by the previous network's user.
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            socialSignIn(login, buttons[i], NETWORKS[i]);
            final String network = NETWORKS[i];
            // The server makes a user for a new account of the network the token was sent to.
            waitFor("signed in with " + network, new Condition() {
                @Override
                public boolean met() {
                    // The signed-in user's provider must equal the network name, as listed in
                    // NETWORKS.
                    return network.equals(AppFacade.getInstance().getCurrentUser().getProvider());
                }
            });
            follow(login, NewsActivity.class);
            AppFacade.getInstance().clearUser();
        }
    }

    @Test
    public void aCancelledGoogleSignInPassesQuietlyAndAFailedOneShowsTheError() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.sign_in_google);
        // A cancel with an empty intent must pass quietly: no snackbar, and the form stays on
        // screen.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, new Intent());
        idle();
        assertNull(snack(login));
        assertTrue(login.findViewById(R.id.sign_in_form).isShown());

        click(login, R.id.sign_in_google);
        // A cancel with no data at all counts as a failure: the unknown-error snackbar shows and
        // no user is signed in.
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        waitSnack(login, R.string.unknown_error);
        assertFalse(AppFacade.getInstance().isLoggedIn());
    }

    @Test
    public void forgotPasswordThenRecoveryWithTheServersCode() throws Exception {
        String email = email("forgot");
        new Seed(server.url()).user(email, "secret1", "Fiona");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The email is typed before tapping forgot password, so recovery is for this account.
        type(login, R.id.sign_in_email, email);
        click(login, R.id.forgot_password);

        VerificationActivity recovery = follow(login, VerificationActivity.class);
        // server.lastCode reads the code the server issued for this address.
        type(recovery, R.id.received_code, server.lastCode(email));
        click(recovery, R.id.submit_code);
        type(recovery, R.id.pass_type, "newpass2");
        type(recovery, R.id.pass_type_confirm, "newpass2");
        click(recovery, R.id.submit_password);
        follow(recovery, LoginActivity.class);
        // Signing in through the API with the new password confirms the server stored it.
        new Seed(server.url()).signIn(email, "newpass2");
    }
}
