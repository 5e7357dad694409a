/*
 * Drives the sign-up page of LoginActivity under Robolectric and checks the outcome on screen and
 * on the server. ProfileContacts answers contact queries with one owner row, so the e-mail field's
 * suggestions can be checked. registerScreen opens the sign-in screen, switches to the register
 * tab and confirms that a permission request followed, and fill types all five form fields in
 * turn. Each test then presses sign-up and follows the result: the news screen plus a server
 * lookup through Seed, a late refusal after the screen is gone, or field errors and a snackbar
 * with no new screen.
 */
package com.valronix.fastore;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.design.widget.TabLayout;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.valronix.fastore.LoginTest.click;
import static com.valronix.fastore.LoginTest.email;
import static com.valronix.fastore.LoginTest.error;
import static com.valronix.fastore.LoginTest.follow;
import static com.valronix.fastore.LoginTest.snack;
import static com.valronix.fastore.LoginTest.str;
import static com.valronix.fastore.LoginTest.type;
import static com.valronix.fastore.LoginTest.waitSnack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration (#89), the contacts pre-fill (#90) and the privacy link (#91).
 */
public class RegisterTest extends AppTestCase {

    /** The device owner's profile contact, as the contacts provider of the device serves it. */
    public static class ProfileContacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true marks the provider as loaded, so queries under the contacts authority
            // can reach it.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The columns follow the caller's projection, so the row has whatever width was asked
            // for; only the first column is filled and the others stay null.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            // args[0] is read as the requested MIME type: the e-mail item type yields the owner's
            // address, and any other type yields the name "Owner". A null or empty args array
            // would throw here.
            row[0] = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(args[0]) ? "owner@example.com" : "Owner";
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Returns null, and the write methods below change nothing, because the tests only
            // query this provider.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The sign-in screen as the drawer opens it, turned to the register page. */
    static LoginActivity registerPage() {
        // Drops the controller; tests that must drive the screen's lifecycle call registerScreen
        // instead.
        return registerScreen().get();
    }

    static ActivityController<LoginActivity> registerScreen() {
        // targetTab 0 opens the sign-in page first, and the register page is reached below by
        // selecting tab 1.
        Intent open = new Intent(app(), LoginActivity.class).putExtra("targetTab", 0)
                .putExtra(DrawerActivity.PARENT_ACTIVITY, "com.valronix.fastore.NewsActivity");
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, open).setup();
        LoginActivity login = screen.get();
        ((TabLayout) login.findViewById(R.id.login_tabs)).getTabAt(1).select();
        // Lets the tab change, and the permission request it leads to, run before the started
        // activities are inspected.
        idle();
        // The system's permission dialog is up.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(login).getNextStartedActivity().getAction());
        // The controller is returned so the caller can pause, stop and destroy the screen while a
        // request is still out.
        return screen;
    }

    static boolean swipeEnabled(LoginActivity login) {
        // The tests read false as a sign-up in progress: it turns false right after the button is
        // pressed and true again once a refusal has been shown.
        return ((LoginActivity.SwipeViewPager) login.findViewById(R.id.login_viewpager)).swipeEnabled;
    }

    /**
     * An empty string clears its field, which is how the tests leave the optional phone blank.
     */
    static void fill(Activity page, String email, String name, String phone, String password, String confirm) {
        type(page, R.id.email, email);
        type(page, R.id.name, name);
        type(page, R.id.phone, phone);
        type(page, R.id.pass_type, password);
        type(page, R.id.pass_type_confirm, confirm);
    }

    @Test
    public void registersWithTownFromPlacesAndPhoneInE164ThenIsSignedIn() throws Exception {
        // The provider has to be registered before the page opens, so the pre-fill query finds it
        // once permission is granted.
        Robolectric.setupContentProvider(ProfileContacts.class, ContactsContract.AUTHORITY);
        final LoginActivity login = registerPage();
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The callback is invoked directly with the request code of the last request, so the
        // activity sees its own request answered after the grant above.
        login.onRequestPermissionsResult(shadowOf(login).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});
        final AutoCompleteTextView emailView = login.findViewById(R.id.email);
        waitFor("the owner's e-mail offered", new Condition() {
            @Override
            public boolean met() {
                ListAdapter offered = emailView.getAdapter();
                // Exactly one suggestion is expected: the provider's single e-mail row.
                return offered != null && offered.getCount() == 1 && "owner@example.com".equals(offered.getItem(0));
            }
        });

        String email = email("register");
        // The address is typed upper-cased and the phone with spaces. The checks below expect the
        // account name as email() built it and the phone as +380441234567.
        fill(login, email.toUpperCase(), "Reg", "+380 44 123 4567", "secret1", "secret1");
        final AutoCompleteTextView city = login.findViewById(R.id.city);
        city.requestFocus();
        city.setText("Kyi");
        waitFor("the town offered", new Condition() {
            @Override
            public boolean met() {
                return city.getAdapter().getCount() > 0;
            }
        });
        // Chooses the first suggestion through the listener itself, at position 0 and with no
        // view.
        city.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
        ((CheckBox) login.findViewById(R.id.checkbox_privacy_policy)).setChecked(true);
        login.findViewById(R.id.email_sign_up_button).performClick();
        // Swiping turns off as soon as the request goes out.
        assertFalse(swipeEnabled(login));

        follow(login, NewsActivity.class);
        assertEquals(email, AppFacade.getInstance().getCurrentUser().getUsername());
        // Reads the account back through a fresh sign-in of its own, independent of the app's
        // session.
        JSONObject me = new JSONObject(new Seed(server.url()).signIn(email, "secret1").bearer("GET", "api/users/me", null));
        assertEquals("+380441234567", me.getString("phone"));
        assertEquals("town_kyiv", me.getString("placeId"));
        // The home latitude of the chosen town must be within 0.1 of 50.45.
        assertEquals(50.45, me.getJSONArray("homeLocation").getDouble(0), 0.1);
    }

    @Test
    public void doneTwiceOnTheKeyboardRegistersOnceAndARefusalAfterLeavingIsHarmless() throws Exception {
        LoginActivity login = registerPage();
        String email = email("done");
        fill(login, email, "Reg", "", "secret1", "secret1");
        ((CheckBox) login.findViewById(R.id.checkbox_privacy_policy)).setChecked(true);
        TextView confirm = login.findViewById(R.id.pass_type_confirm);
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Done is pressed twice. The check below expects one account and no snackbar, so the
        // second action must not send a second sign-up whose refusal would show.
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        follow(login, NewsActivity.class);
        // Waits until every sent request is answered before looking for a snackbar.
        waitForAnswers("every sign-up answered");
        assertNull(snack(login));

        // The same e-mail again; the person leaves before the refusal arrives
        ActivityController<LoginActivity> again = registerScreen();
        fill(again.get(), email, "Reg", "", "secret1", "secret1");
        ((CheckBox) again.get().findViewById(R.id.checkbox_privacy_policy)).setChecked(true);
        again.get().findViewById(R.id.email_sign_up_button).performClick();
        // The screen is destroyed before the server's refusal of the duplicate address arrives.
        again.pause().stop().destroy();
        // The test passes if the late refusal arrives without failing the run.
        waitForAnswers("the refused sign-up");
    }

    @Test
    public void privacyLinkAndEveryFieldAreCheckedBeforeAnythingIsSent() throws Exception {
        LoginActivity login = registerPage();
        click(login, R.id.textview_privacy_policy);
        Intent policy = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("https://company.example/ru/privacy-policy", policy.getDataString());
        // Sign-up stays disabled until the privacy box is checked.
        assertFalse(login.findViewById(R.id.email_sign_up_button).isEnabled());
        ((CheckBox) login.findViewById(R.id.checkbox_privacy_policy)).setChecked(true);
        click(login, R.id.email_sign_up_button);
        assertEquals(str(R.string.error_field_required), error(login, R.id.layout_email));
        assertEquals(str(R.string.error_name_required), error(login, R.id.layout_name));
        assertEquals(str(R.string.error_password_required), error(login, R.id.layout_password));
        // The phone is optional, so leaving it empty gives no error.
        assertNull(error(login, R.id.layout_phone));

        // Example: "no-at-sign", "12" and the three-letter "abc" each fail their own check.
        fill(login, "no-at-sign", "N", "12", "abc", "abc");
        click(login, R.id.email_sign_up_button);
        assertEquals(str(R.string.error_invalid_email), error(login, R.id.layout_email));
        assertEquals(str(R.string.error_invalid_phone), error(login, R.id.layout_phone));
        assertEquals(str(R.string.error_invalid_password), error(login, R.id.layout_password));

        // A space fails the password's character check, apart from its length.
        fill(login, "ok@example.com", "N", "", "abc def", "abc def");
        click(login, R.id.email_sign_up_button);
        assertEquals(str(R.string.error_invalid_password_chars), error(login, R.id.layout_password));
        fill(login, "ok@example.com", "N", "", "abcdef", "abcdeg");
        click(login, R.id.email_sign_up_button);
        assertEquals(str(R.string.error_password_confirm), error(login, R.id.layout_password_confirm));
        // Validation sent nothing, so swiping is still enabled.
        assertTrue(swipeEnabled(login));

        String taken = email("taken");
        // Seeds the account first, so the server refuses a sign-up with this address.
        new Seed(server.url()).user(taken, "secret1", "T");
        fill(login, taken, "N", "", "abcdef", "abcdef");
        login.findViewById(R.id.email_sign_up_button).performClick();
        assertFalse(swipeEnabled(login));
        waitSnack(login, R.string.unknown_error);
        assertTrue(swipeEnabled(login));
        // The refusal starts no other screen.
        assertNull(shadowOf(login).peekNextStartedActivity());
    }
}
