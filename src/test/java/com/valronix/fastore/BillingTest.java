/*
 * Drives the seller billing screen end to end under Robolectric, each test against a real server
 * session and a Play Store billing service of its own. A test creates a signed-in seller,
 * registers an InAppBillingService subclass as the answer to the Play Store bind intent, opens
 * SellerBillingActivity and polls until the header shows the expected balance. PaidBillingService
 * holds the purchase JSON strings it "owns": the app reads them through getPurchases and removes
 * them through consumePurchase, so an empty list plus the right balance means every purchase was
 * credited and consumed. Tests also call the server with the seller's bearer token to check the
 * balance, expiry and transactions the screen mirrors.
 */
package com.valronix.fastore;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Seller billing (jobs 76-81) against the server stand-in, with Google Play answering unpaid, or,
 * in this test only, paid.
 */
public class BillingTest extends AppTestCase {

    /**
     * Password of every seller created here, used again by signIn.
     */
    private static final String PASSWORD = "secret1";
    /**
     * Static, so it keeps counting across tests; with System.nanoTime() it keeps each seller's
     * email distinct on the shared server.
     */
    private static int counter;

    /** Google Play answering paid: it owns the purchases in owned until they are consumed. */
    public static class PaidBillingService extends InAppBillingService {
        /**
         * Purchase JSON strings, as built by purchase(); tests add to it directly and
         * consumePurchase removes from it.
         */
        final ArrayList<String> owned = new ArrayList<>();
        /**
         * SKU of the latest getBuyIntent call, read back by a test to build the purchase the buy
         * flow would return.
         */
        String lastSku;

        @Override
        protected IInAppBillingService.Stub createBinder() {
            // Only these three calls are overridden; every other billing call keeps the behaviour
            // of Unpaid.
            return new Unpaid() {
                @Override
                public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                    lastSku = sku;
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", RESULT_OK);
                    // A PendingIntent makes the app start the buy flow through an intent sender,
                    // which the test then reads as the activity's last IntentSenderRequest.
                    result.putParcelable("BUY_INTENT", PendingIntent.getActivity(app(), 0,
                            new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
                    return result;
                }

                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                    // Starts from the Unpaid answer so any keys it sets are kept, and replaces
                    // only the purchase data list.
                    Bundle result = super.getPurchases(apiVersion, packageName, type, token);
                    // A copy, so a later consumePurchase does not change a list the app already
                    // holds.
                    result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned));
                    return result;
                }

                @Override
                public int consumePurchase(int apiVersion, String packageName, String token) {
                    // The token is found by substring match inside the purchase JSON; returning
                    // right after the remove ends the loop before the iterator can see the changed
                    // list.
                    for (String data : owned) {
                        if (data.contains(token)) {
                            owned.remove(data);
                            return RESULT_OK;
                        }
                    }
                    // Reached for an unknown token or one already consumed.
                    return RESULT_ITEM_NOT_OWNED;
                }
            };
        }
    }

    @Test
    public void sellerPanelOpensBillingWithBalanceAndTabsAndAnUnpaidTopUpAddsNothing() throws Exception {
        Seed seed = seller();
        // The plain InAppBillingService answers unpaid, so no buy flow should start.
        bind(Robolectric.buildService(InAppBillingService.class).create().get());
        SellerProfileActivity panel = Robolectric.buildActivity(SellerProfileActivity.class).setup().get();
        panel.findViewById(R.id.row_billing).performClick();
        // The billing row starts the billing screen; that recorded intent is replayed to build it.
        Intent intent = shadowOf(panel).getNextStartedActivity();
        SellerBillingActivity billing = Robolectric.buildActivity(SellerBillingActivity.class, intent).setup().get();
        // A new seller starts at FM 0.00; passing null skips the owned-purchases check.
        waitForHeader(billing, "FM 0.00", null);
        assertEquals("Subscription", text(billing, R.id.tab_label));

        billing.findViewById(R.id.balance).performClick();
        idle();
        assertEquals("Balance", text(billing, R.id.tab_label));
        billing.findViewById(R.id.button_fifty).performClick();
        idle();
        // No intent sender was started for the fifty top-up, and the server balance below stays 0.
        assertNull(shadowOf(billing).getLastIntentSenderRequest());
        assertEquals(0, new JSONObject(seed.bearer("GET", "api/sellers/me", null)).getInt("balance"));
    }

    /** Google Play with billing unavailable: getPurchases answers BILLING_UNAVAILABLE (3). */
    public static class UnavailableBillingService extends InAppBillingService {
        @Override
        protected IInAppBillingService.Stub createBinder() {
            return new Unpaid() {
                @Override
                public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                    Bundle result = new Bundle();
                    result.putInt("RESPONSE_CODE", 3);
                    return result;
                }
            };
        }
    }

    @Test
    public void withBillingUnavailableTheBalanceIsStillShown() throws Exception {
        seller();
        bind(Robolectric.buildService(UnavailableBillingService.class).create().get());
        final SellerBillingActivity billing = open();
        // Even with the purchase query failing, the balance must replace the spinner.
        waitFor("the balance shown in place of the spinner", new Condition() {
            @Override
            public boolean met() {
                return billing.findViewById(R.id.balance_value).isShown() && "FM 0.00".equals(text(billing, R.id.balance_value));
            }
        });
        assertFalse(billing.findViewById(R.id.load_progress).isShown());
    }

    @Test
    public void ownedPurchasesAreReconciledAndAPaidTopUpIsVerifiedConsumedAndShown() throws Exception {
        seller();
        // One unconsumed fm_100 purchase exists before the screen opens, so reconciliation must
        // credit it: 0 + 100 gives FM 100.00 with owned emptied.
        PaidBillingService play = paidOwning("fm_100");
        SellerBillingActivity billing = open();
        waitForHeader(billing, "FM 100.00", play);

        billing.findViewById(R.id.balance).performClick();
        idle();
        billing.findViewById(R.id.button_fifty).performClick();
        // The fifty button must have started a buy flow for fm_50, caught here with its request
        // code.
        ShadowActivity.IntentSenderRequest buy = shadowOf(billing).getLastIntentSenderRequest();
        assertEquals("fm_50", play.lastSku);
        // The test acts as the Play Store: it now owns the purchase and hands it back as the
        // activity result for the same request code.
        String data = purchase(play.lastSku);
        play.owned.add(data);
        shadowOf(billing).callOnActivityResult(buy.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "signed"));
        // 100 + 50 = 150, and the new purchase must be consumed as well.
        waitForHeader(billing, "FM 150.00", play);
    }

    @Test
    public void extendingTheSubscriptionPaysFromTheBalanceAndShowsTheNewExpiry() throws Exception {
        Seed seed = seller();
        PaidBillingService play = paidOwning("fm_50");
        final SellerBillingActivity billing = open();
        waitForHeader(billing, "FM 50.00", play);
        final View halfYear = billing.findViewById(R.id.button_halfyear);
        // At 50 the half year becomes enabled once the wallet is refreshed, while the year stays
        // disabled.
        waitFor("the shown wallet refreshed", new Condition() {
            @Override
            public boolean met() {
                return halfYear.isEnabled();
            }
        });
        assertFalse(billing.findViewById(R.id.button_year).isEnabled());

        billing.findViewById(R.id.auto_continue).performClick();
        // The quarter takes 25 here: 50 becomes 25.
        billing.findViewById(R.id.button_quartal).performClick();
        waitForHeader(billing, "FM 25.00", play);
        JSONObject me = new JSONObject(seed.bearer("GET", "api/sellers/me", null));
        // The server expiry, reformatted as dd.MM.yy in the default locale to match what the
        // screen shows.
        final String expiry = new SimpleDateFormat("dd.MM.yy", Locale.getDefault()).format(iso().parse(me.getString("expires")));
        waitFor("the new expiry date", new Condition() {
            @Override
            public boolean met() {
                // With 25 left the half year is no longer affordable, while the quarter stays
                // enabled.
                return expiry.equals(text(billing, R.id.end_date)) && !halfYear.isEnabled();
            }
        });
        assertTrue(billing.findViewById(R.id.button_quartal).isEnabled());
    }

    @Test
    public void theHistoryTabListsTheTopUpAndTheExtensionWithTheirDatesAndBalances() throws Exception {
        Seed seed = seller();
        PaidBillingService play = paidOwning("fm_50");
        final SellerBillingActivity billing = open();
        waitForHeader(billing, "FM 50.00", play);
        // The 3-month extension is bought on the server directly, not through the screen: 50
        // becomes 25.
        seed.bearer("POST", "api/sellers/me/buy-subscription", "{\"period\":3}");

        billing.findViewById(R.id.history).performClick();
        idle();
        assertEquals("History", text(billing, R.id.tab_label));
        final RecyclerView list = (RecyclerView) billing.findViewById(R.id.recycler_history);
        waitFor("two transactions shown", new Condition() {
            @Override
            public boolean met() {
                return list.getChildCount() == 2;
            }
        });
        // The server lists the payment first and the top-up second, which is the order the rows
        // below expect.
        JSONArray sent = new JSONArray(seed.bearer("GET", "api/sellers/me/transactions", null));
        SimpleDateFormat shown = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        List<String> rows = Arrays.asList("- 25.00", "25.00",
                "Payment, " + shown.format(iso().parse(sent.getJSONObject(0).getString("date"))),
                "Subscription for 3 months", "+ 50.00", "50.00",
                "Top-up, " + shown.format(iso().parse(sent.getJSONObject(1).getString("date"))));
        // indexOfSubList needs these seven texts next to each other and in this order; on failure
        // the message prints every shown text.
        assertTrue(shownTexts(billing).toString(), Collections.indexOfSubList(shownTexts(billing), rows) >= 0);
    }

    @Test
    public void autoExtensionExtendsForThePeriodChosenWhenTurnedOnAndAnUncoveredPeriodChangesNothing() throws Exception {
        Seed seed = seller();
        PaidBillingService play = paidOwning("fm_50");
        SellerBillingActivity billing = open();
        waitForHeader(billing, "FM 50.00", play);
        billing.findViewById(R.id.automation).performClick();
        idle();
        assertEquals("Auto-extension", text(billing, R.id.tab_label));
        View onOff = billing.findViewById(R.id.switch_auto_extend);

        // Switching on charges the default period: 50 becomes 40.
        onOff.performClick();
        waitForHeader(billing, "FM 40.00", play);
        billing.findViewById(R.id.radio3).performClick();
        // Off and on again, with 3 months chosen, charges 25: 40 becomes 15.
        onOff.performClick();
        onOff.performClick();
        waitForHeader(billing, "FM 15.00", play);
        String me = seed.bearer("GET", "api/sellers/me", null);
        Calendar expected = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        expected.add(Calendar.MONTH, 4);
        // The expiry must be about four months ahead (the first extension plus three months),
        // within one minute.
        assertTrue(Math.abs(iso().parse(new JSONObject(me).getString("expires")).getTime() - expected.getTimeInMillis()) < 60000);

        billing.findViewById(R.id.radio12).performClick();
        // With 12 months chosen and 15 left the extension is refused: still 3 transactions (top-up
        // and two extensions), the same profile JSON and FM 15.00.
        onOff.performClick();
        onOff.performClick();
        waitForAnswers("the refused extension");
        assertEquals(3, new JSONArray(seed.bearer("GET", "api/sellers/me/transactions", null)).length());
        assertEquals(me, seed.bearer("GET", "api/sellers/me", null));
        assertEquals("FM 15.00", text(billing, R.id.balance_value));
    }

    @Test
    public void aSellerWhoseSubscriptionExpiredIsRefusedNewNewsAndSentToBilling() throws Exception {
        String email = "billing-expired" + System.nanoTime() + "@example.com";
        // Same place as the device below, so the seller's own news screen opens.
        new Seed(server.url()).user(email, PASSWORD, "Olga").seller("Olga's shop " + System.nanoTime(), 60.45, 40.52, "tea");
        server.expireSubscription(email);
        signIn(email, PASSWORD, true);
        deviceAt(60.45, 40.52);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup().get();
        // Runs the services the launch started before the screen is used.
        runStartedServices();

        news.findViewById(R.id.fab).performClick();
        idle();
        // Creating news is refused with the unpaid snackbar, and its action opens the billing
        // screen.
        assertEquals(app().getString(R.string.unpaid_create_news),
                text(news, android.support.design.R.id.snackbar_text));
        news.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(SellerBillingActivity.class.getName(),
                shadowOf(news).getNextStartedActivity().getComponent().getClassName());
    }

    /** A new seller at this test's own place, signed in. */
    private static Seed seller() throws Exception {
        // Pre-increment plus nanoTime keeps emails distinct even for two sellers created in the
        // same test.
        String email = "billing" + (++counter) + "-" + System.nanoTime() + "@example.com";
        Seed seed = new Seed(server.url()).user(email, PASSWORD, "Ivan")
                .seller("Ivan's shop " + System.nanoTime(), 60.45, 40.52, "tea");
        signIn(email, PASSWORD, true);
        return seed;
    }

    /** Google Play answering paid and owning an unconsumed purchase of the SKU, bound for the app. */
    private static PaidBillingService paidOwning(String sku) throws Exception {
        PaidBillingService play = Robolectric.buildService(PaidBillingService.class).create().get();
        // The purchase is owned before binding, so the app finds it on its first getPurchases.
        play.owned.add(purchase(sku));
        bind(play);
        return play;
    }

    /** The host: binding Google Play's billing service reaches this service. */
    private static void bind(InAppBillingService service) {
        // Registers the service's binder for this intent, so a bindService with an equal intent
        // reaches this service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.android.vending", service.getClass().getName()), service.onBind(intent));
    }

    private static SellerBillingActivity open() {
        return Robolectric.buildActivity(SellerBillingActivity.class,
                new Intent(app(), SellerBillingActivity.class)).setup().get();
    }

    private static String purchase(String sku) throws Exception {
        // A nanoTime token keeps tokens distinct, so consumePurchase removes only the purchase it
        // was asked for.
        return new JSONObject().put("productId", sku).put("purchaseToken", "token-" + System.nanoTime()).toString();
    }

    private static SimpleDateFormat iso() {
        // UTC with milliseconds, for parsing the server's dates; Locale.US keeps the digits fixed
        // whatever the device locale.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The header shows the balance and Google Play owns nothing unconsumed any more. */
    private static void waitForHeader(final Activity activity, final String balance, final PaidBillingService play) {
        waitFor("the balance " + balance, new Condition() {
            @Override
            public boolean met() {
                // A null play checks only the balance text.
                return balance.equals(text(activity, R.id.balance_value)) && (play == null || play.owned.isEmpty());
            }
        });
    }
}
