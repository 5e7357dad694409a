/*
 * Shows a seller's billing screen with its four tabs, and matches in-app purchases
 * against the server-side balance. onCreate binds the in-app billing service and shows the wallet
 * tab with a spinner. When onServiceConnected fires, initPurchased pages through the items the
 * user owns and sends each one through onBayedItem and increaseBalance. There it is checked by the
 * server and consumed, and then loadBalance fetches the seller and pushes the amount to the header
 * and the wallet fragment. A fresh purchase returned to onActivityResult takes the same path,
 * while the count field tracks how many owned purchases are still being checked.
 */
package com.valronix.fastore;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.TipHelper;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.models.Billing;
import com.valronix.fastore.models.Seller;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SellerBillingActivity extends BaseActivity implements ServiceConnection,
        View.OnClickListener{
    private static final String TAG = "SellerBilling";

    /**
     * Bundle keys read from the billing service's replies: the response code, item list and
     * continuation token come from getPurchases, and the purchase data key from the purchase
     * result intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String INAPP_DATA = "INAPP_PURCHASE_DATA_LIST";
    private static final String INAPP_TOKEN = "INAPP_CONTINUATION_TOKEN";

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; onDestroy unbinds
     * either way, as the binding lasts from bindService on.
     */
    private IInAppBillingService billingService;
    private FragmentManager fragmentManager;
    private TextView label;

    private ImageButton wallet;
    private ImageButton balance;
    private ImageButton history;
    private ImageButton automation;

    private TextView balanceView;
    private View progress;

    /**
     * Created once in onCreate and reused on every tab switch; balanceFragment also receives the
     * billing service once it connects.
     */
    private BillingBalanceFragment balanceFragment;
    private BillingControlFragment controlFragment;
    private BillingHistoryFragment historyFragment;
    private BillingWalletFragment walletFragment;

    private List<ImageButton> buttons = new ArrayList<>();
    private ImageButton selectedButton;

    private Seller seller;
    /**
     * Click lock: set by onClick, released by reinitColorFilters and onResume, so taps made while
     * a tab switch is running are ignored.
     */
    private boolean disabled;
    /**
     * Owned purchases still awaiting server verification: initPurchased adds each page's size and
     * every verified purchase subtracts one.
     */
    private int count;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        // setPackage makes this an explicit intent, which bindService requires on Android 5.0 and
        // later; binding is asynchronous and the service arrives in onServiceConnected.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
        seller = AppFacade.getInstance().getCurrentSeller();
        Toolbar toolbar = Utils.findView(this, R.id.my_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        label = Utils.findView(this, R.id.tab_label);
        balanceView = Utils.findView(this, R.id.balance_value);
        wallet = Utils.findView(this, R.id.wallet);
        balance = Utils.findView(this, R.id.balance);
        history = Utils.findView(this, R.id.history);
        automation = Utils.findView(this, R.id.automation);
        progress = Utils.findView(this, R.id.load_progress);
        buttons.add(wallet);
        buttons.add(balance);
        buttons.add(history);
        buttons.add(automation);
        selectedButton = wallet;

        balanceFragment = new BillingBalanceFragment();
        controlFragment = new BillingControlFragment();
        historyFragment = new BillingHistoryFragment();
        walletFragment = new BillingWalletFragment();

        fragmentManager = getSupportFragmentManager();
        // Starts on the wallet tab, matching selectedButton being set to wallet above.
        fragmentManager
                .beginTransaction()
                .replace(R.id.billing_container, walletFragment)
                .commit();

        initClickListeners();
        reinitColorFilters(getString(R.string.wallet_label));
        // The spinner stays up until loadBalance reports either success or an error.
        showProgress(true);
        // Tips are shown only the first time this activity is opened.
        if (AppFacade.getInstance().isFirstOpenActivity(getLocalClassName())) {
            TipHelper.initialize(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        disabled = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(this);
    }

    private void initClickListeners() {
        wallet.setOnClickListener(this);
        balance.setOnClickListener(this);
        history.setOnClickListener(this);
        automation.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Ignores clicks while the lock is held; the lock is released after reinitColorFilters
        // finishes retinting.
        if (!disabled) {
            disabled = true;
            selectedButton = (ImageButton) view;
            switch (view.getId()) {
                case R.id.wallet:
                    openFragment(walletFragment);
                    reinitColorFilters(getString(R.string.wallet_label));
                    break;
                case R.id.balance:
                    openFragment(balanceFragment);
                    reinitColorFilters(getString(R.string.balance_label));
                    break;
                case R.id.history:
                    openFragment(historyFragment);
                    reinitColorFilters(getString(R.string.history_label));
                    break;
                case R.id.automation:
                    openFragment(controlFragment);
                    reinitColorFilters(getString(R.string.automation_label));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Swaps the container's fragment with a quick fade in both directions.
     */
    private void openFragment(Fragment fragment) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.fast_fade_in, R.anim.fast_fade_out);
        transaction.replace(R.id.billing_container, fragment);
        transaction.commit();
    }

    /**
     * Buttons are compared by view id: the selected one gets the highlight tint with SRC_ATOP, and
     * every other one gets the muted tint with MULTIPLY. Then the tab label is set and the click
     * lock is released.
     */
    private void reinitColorFilters(String text) {
        for (ImageButton button: buttons) {
            if (button.getId() != selectedButton.getId()) {
                button.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.MULTIPLY);
            } else {
                button.setColorFilter(Color.parseColor("#03A9F4"), PorterDuff.Mode.SRC_ATOP);
            }
        }
        label.setText(text);
        disabled = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only successful results for request code 3001, whose extras carry the purchase
        // JSON and its signature.
        if (requestCode == 3001 && resultCode == RESULT_OK) {
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            onBayedItem(purchaseData, dataSignature);
        }
    }

    /**
     * Fetches the current seller as "me". On a non-null result it stores the seller in AppFacade
     * and shows the balance in both the header and the wallet fragment. Either way the spinner is
     * hidden, including on error.
     */
    public void loadBalance() {
        Seller.findOneById("me", new Callback<Seller, AppError>() {
            @Override
            public void onCompleted(Seller result) {
                if (result != null) {
                    seller = result;
                    AppFacade.getInstance().setCurrentSeller(seller);
                    int amount = seller.getBalance();
                    updateBalance(amount);
                    walletFragment.refresh(amount);
                }
                showProgress(false);
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, error);
                showProgress(false);
            }
        });
    }

    public void updateBalance(int val) {
        // Formats with the US currency format and then swaps the dollar sign, for example 1234
        // becomes "$1,234.00" and then "FM 1,234.00".
        String balance = NumberFormat.getCurrencyInstance(Locale.US).format(val);
        balance = balance.replace("$", "FM ");
        balanceView.setText(balance);
    }

    /**
     * Pulls productId and purchaseToken out of the purchase JSON and packs the raw data and
     * signature into a receipt. Malformed JSON is only logged.
     */
    private void onBayedItem(String data, String signeture) {
        try {
            JSONObject json = new JSONObject(data);
            String sku = json.getString("productId");
            final String token = json.getString("purchaseToken");
            Billing.Receipt receiptBilling =
                    new Billing.Receipt(data, signeture);
            increaseBalance(sku, token, receiptBilling);
        } catch (JSONException e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Asks the server to verify the purchase. On success it consumes the purchase by its token and
     * reloads the balance, and server errors are ignored.
     */
    private void increaseBalance(String sku, final String token, Billing.Receipt receipt) {
        Billing.IAPVerification(sku, token, receipt, new Callback<Boolean, AppError>() {
            @Override
            public void onCompleted(Boolean result) {
                try {
                    count--;
                    billingService.consumePurchase(3, getPackageName(), token);
                    if (count == 0) {
                        loadBalance();
                    }
                } catch (RemoteException e) {
                }
                loadBalance();
            }

            @Override
            public void onError(AppError error) {
            }
        });
    }

    /**
     * Lists owned in-app items one page at a time, starting with a null token and recursing while
     * a continuation token comes back. Only response code 0 lists items; any other code only
     * loads the balance.
     */
    private void initPurchased(String token) throws RemoteException {
        Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", token);
        int response = ownedItems.getInt(RESPONSE_CODE);
        if (response == 0) {
            ArrayList<String> dataList = ownedItems.getStringArrayList(INAPP_DATA);
            if (dataList != null && dataList.size() != 0) {
                String continuationToken = ownedItems.getString(INAPP_TOKEN);
                // The whole page is added to count before any item is checked, so count reaches
                // zero only after every item on the page has completed.
                count += dataList.size();
                for (String data: dataList) {
                    onBayedItem(data, null);
                }
                if (continuationToken != null) {
                    initPurchased(continuationToken);
                }
            } else {
                // With nothing owned, no verification callback will reload the balance, so it is
                // loaded directly here.
                loadBalance();
            }
        } else {
            loadBalance();
        }
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Turns the binder into the service interface and shares it with the balance fragment
        // before matching the purchases already owned.
        billingService = IInAppBillingService.Stub.asInterface(iBinder);
        balanceFragment.setBillingService(billingService);
        try {
            initPurchased(null);
        } catch (RemoteException e) {
            Log.w(TAG, "initPurchase error: " + e);
        }

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        billingService = null;
    }

    /**
     * Cross-fades the balance text and the spinner over the platform's short animation time. Each
     * end listener reapplies the target visibility after its fade finishes.
     */
    private void showProgress(final boolean show) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
        balanceView.setVisibility(show ? View.GONE : View.VISIBLE);
        balanceView.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                balanceView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        progress.setVisibility(show ? View.VISIBLE : View.GONE);
        progress.animate().setDuration(shortAnimTime).alpha(
                show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progress.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });

    }
}
