/*
 * Lets the user buy balance top-ups through Google Play in-app billing. Each of four buttons
 * starts a purchase of a fixed product, and the result of the Play purchase screen goes to the
 * host activity under BILLING_REQUEST. The host must pass the bound billing service through
 * setBillingService before any button is pressed.
 */
package com.valronix.fastore;

import android.app.PendingIntent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.IInAppBillingService;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.models.Seller;

public class BillingBalanceFragment extends Fragment {
    public final static String TAG = "BillingBalanceFragment";

    private final static int TEN = 10;
    private final static int FIFTY = 50;
    private final static int HUNDRED = 100;
    private final static int FIVE_HUNDRED = 500;

    private final static int MAX_ADD_AMOUNT = 20;

    private double currentBalance;
    private int amountAdd = 5;

    private boolean disabled;

    private Seller seller;

    private IInAppBillingService billingService;

    /**
     * Request code that the host activity checks in onActivityResult to recognise purchase
     * results.
     */
    public static final int BILLING_REQUEST = 3001;
    private static final String BUY_INTENT = "BUY_INTENT";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Expects a stored seller, because getBalance is called on it with no null check.
        seller = AppFacade.getInstance().getCurrentSeller();
        currentBalance = seller.getBalance();
    }

    void setBillingService(IInAppBillingService billingService) {
        this.billingService = billingService;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.layout_billing_balance, container, false);
        View buttonTen = Utils.findView(rootView, R.id.button_ten);
        buttonTen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseBalance(TEN);
            }
        });
        View buttonFifty = Utils.findView(rootView, R.id.button_fifty);
        buttonFifty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseBalance(FIFTY);
            }
        });
        View buttonHundred = Utils.findView(rootView, R.id.button_hundred);
        buttonHundred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseBalance(HUNDRED);
            }
        });
        View buttonFiveHundred = Utils.findView(rootView, R.id.button_five_hundred);
        buttonFiveHundred.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                purchaseBalance(FIVE_HUNDRED);
            }
        });

        return rootView;
    }

    private void purchaseBalance(int count) {
        try {
            // Uses API version 3 with product id "fm_" plus the amount; for example, the fifty
            // button requests "fm_50" as a one-time "inapp" item. No developer payload is sent.
            Bundle buyIntentBundle = billingService.getBuyIntent(3, getActivity().getPackageName(),
                    "fm_" + count, "inapp", null);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            // If the response has no PendingIntent, the method ends quietly and nothing is shown.
            if (pendingIntent != null)
                getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), BILLING_REQUEST,
                        null, 0, 0, 0);
            disabled = false;
        } catch (Exception e) {
            disabled = false;
            Log.w(TAG, e);
        }
    }
}
