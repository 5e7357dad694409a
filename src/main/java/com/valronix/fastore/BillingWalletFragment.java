/*
 * Shows the current seller's subscription options and lets the seller extend the subscription by
 * 1, 3, 6 or 12 months through Billing.IAPSubscribe, passing the auto-continue checkbox state
 * along. On every resume and after each successful purchase, initBalance reloads the seller "me",
 * caches it in AppFacade, enables only the period buttons whose balance threshold is met, shows
 * the expiry date and reports the balance to the host activity. A single disabled flag shared by
 * the four buttons lets only one subscription request run at a time.
 */
package com.valronix.fastore;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.models.Billing;
import com.valronix.fastore.models.Seller;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class BillingWalletFragment extends Fragment {

	public static final String TAG = "BillingWalletFragment";
	/**
	 * Minimum balance for each period button, checked with >= in reinflateButtons; for example a
	 * balance of 30 enables the one- and three-month buttons and leaves six and twelve months
	 * disabled.
	 */
	public static final int BALANCE_ONE = 10;
	public static final int BALANCE_THREE = 25;
	public static final int BALANCE_HALF = 50;
	public static final int BALANCE_YEAR = 100;
	/**
	 * Set by whichever button is tapped first and cleared in both callbacks of extendSeller, so
	 * taps on any button are ignored while a request is pending.
	 */
	private boolean disabled;
	private Seller seller;
	private Button oneMonth, threeMonth, sixMonth, twelveMonth;
	private CheckBox autoContinue;
	private TextView endDate;
	private int currentBalance;

	public BillingWalletFragment() {
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Seeds the balance from the cached seller; initBalance replaces it with the freshly
		// loaded copy on each resume.
		seller = AppFacade.getInstance().getCurrentSeller();
		if (seller != null) {
			currentBalance = seller.getBalance();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		initBalance();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.layout_billing_wallet_seller, container, false);
		endDate = Utils.findView(rootView, R.id.end_date);
		oneMonth = Utils.findView(rootView, R.id.button_month);
		threeMonth = Utils.findView(rootView, R.id.button_quartal);
		sixMonth = Utils.findView(rootView, R.id.button_halfyear);
		twelveMonth = Utils.findView(rootView, R.id.button_year);
		autoContinue = Utils.findView(rootView, R.id.auto_continue);
		oneMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!disabled) {
					disabled = true;
					extendSeller(1);
				}
			}
		});
		threeMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!disabled) {
					disabled = true;
					extendSeller(3);
				}
			}
		});
		sixMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!disabled) {
					disabled = true;
					extendSeller(6);
				}
			}
		});
		twelveMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!disabled) {
					disabled = true;
					extendSeller(12);
				}
			}
		});
		return rootView;
	}

	/**
	 * period is the number of months passed by the button. On success the balance is reloaded
	 * before the buttons are unlocked; on error they are only unlocked and the balance is left as
	 * it was.
	 */
	private void extendSeller(int period) {
		Billing.IAPSubscribe(period, autoContinue.isChecked(), new Callback<Boolean, AppError>() {
			@Override
			public void onCompleted(Boolean result) {
				initBalance();
				disabled = false;
			}

			@Override
			public void onError(AppError error) {
				disabled = false;
			}
		});
	}


	/**
	 * Runs asynchronously. A null result leaves the seller, balance and buttons unchanged, and an
	 * error is only logged. The view fields are null-checked in reinflateButtons, so a reply that
	 * arrives before onCreateView does not touch missing views.
	 */
	private void initBalance() {
		Seller.findOneById("me", new Callback<Seller, AppError>() {
			@Override
			public void onCompleted(Seller result) {
				if (result != null) {
					AppFacade.getInstance().setCurrentSeller(result);
					seller = result;
					currentBalance = seller.getBalance();
					reinflateButtons();
					// The host must be a SellerBillingActivity; any other host makes this cast
					// throw ClassCastException.
					if (getActivity() != null) {
						((SellerBillingActivity) getActivity()).updateBalance(currentBalance);
					}
				}
			}

			@Override
			public void onError(AppError error) {
				Log.w(TAG, "error " + error);
			}
		});
	}

	/**
	 * Re-evaluates all four thresholds on each call, so buttons can be disabled again when the
	 * balance drops. The expiry is written as two-digit day, month and year separated by dots, and
	 * is skipped when the seller has no expiry.
	 */
	private void reinflateButtons() {
		if (twelveMonth != null) {
			twelveMonth.setEnabled(currentBalance >= BALANCE_YEAR);
		}
		if (sixMonth != null) {
			sixMonth.setEnabled(currentBalance >= BALANCE_HALF);
		}
		if (threeMonth != null) {
			threeMonth.setEnabled(currentBalance >= BALANCE_THREE);
		}
		if (oneMonth != null) {
			oneMonth.setEnabled(currentBalance >= BALANCE_ONE);
		}
		if (seller != null && seller.getExpires() != null && endDate != null) {
			endDate.setText(new SimpleDateFormat("dd.MM.yy", Locale.getDefault())
					.format(seller.getExpires()));
		}
	}

	/**
	 * The passed balance holds only until the reload in initBalance succeeds and overwrites it
	 * with the server value.
	 */
	void refresh(int balance) {
		this.currentBalance = balance;
		initBalance();
	}
}
