/*
 * Settings screen for automatic extension. A switch enables or disables the period radio buttons,
 * and turning the switch on calls activateAutoExtend with the chosen number of months (1, 3, 6 or
 * 12). The chosen period is kept only in monthCount and is not saved, so it goes back to one month
 * whenever the fragment is created again.
 */
package com.valronix.fastore;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.models.Billing;

public class BillingControlFragment extends Fragment {
    public final static String TAG = "BillingControlFragment";

    private int monthCount;

    private SwitchCompat switchCompat;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default period, matching the first radio button.
        monthCount = 1;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_billing_control, container, false);
        switchCompat = Utils.findView(rootView, R.id.switch_auto_extend);
        final RadioGroup radioGroup = Utils.findView(rootView, R.id.billing_control_radiougroup);
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Enables or disables every child of the group, so the period can't be changed
                // while auto-extend is off.
                for(int i = 0; i<radioGroup.getChildCount(); i++) {
                    radioGroup.getChildAt(i).setEnabled(isChecked);
                }
                // Only turning the switch on triggers activation, using the period picked before.
                // Choosing a different period afterwards does not call activateAutoExtend again.
                if(isChecked) {
                    activateAutoExtend();
                }
            }
        });

        RadioButton radioButton1 = Utils.findView(rootView, R.id.radio1);
        radioButton1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each period listener acts only when its button becomes checked; the button that
                // becomes unchecked in the same change is ignored.
                if(isChecked)
                    monthCount = 1;
            }
        });

        RadioButton radioButton3 = Utils.findView(rootView, R.id.radio3);
        radioButton3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    monthCount = 3;
            }
        });

        RadioButton radioButton6 = Utils.findView(rootView, R.id.radio6);
        radioButton6.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    monthCount = 6;
            }
        });

        RadioButton radioButton12 = Utils.findView(rootView, R.id.radio12);
        radioButton12.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    monthCount = 12;
            }
        });

        initializeSettings();


        return rootView;
    }

    private void initializeSettings() {
        // Runs after the listeners are attached. CompoundButton notifies only on an actual change,
        // so if the switch is already off nothing fires and the radio buttons keep the state set
        // in the layout.
        switchCompat.setChecked(false);
    }

    private void activateAutoExtend() {
        // Extends the subscription for the chosen period with auto-continue on, paid from the
        // balance; the server refuses a balance that does not cover it.
        Billing.IAPSubscribe(monthCount, true, new Callback<Boolean, AppError>() {
            @Override
            public void onCompleted(Boolean result) {
                if (getActivity() != null) {
                    ((SellerBillingActivity) getActivity()).loadBalance();
                }
            }

            @Override
            public void onError(AppError error) {
                Log.w(TAG, "auto extend for " + monthCount + " months: " + error);
            }
        });
    }
}
