/*
 * Shows billing transactions in a vertical list. The view is built first, then
 * BillingTransaction.getTransactions is called, and the adapter is attached when the callback
 * completes.
 */
package com.valronix.fastore;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valronix.fastore.adapters.BillingHistoryAdapter;
import com.valronix.fastore.common.AppError;
import com.valronix.fastore.common.Callback;
import com.valronix.fastore.common.Utils;
import com.valronix.fastore.decor.ListsFirstOffset;
import com.valronix.fastore.models.BillingTransaction;

import java.util.List;

public class BillingHistoryFragment extends Fragment {
    private final static String TAG = "BillingHistoryFragment";

    private RecyclerView historyRecycler;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_billing_history, container, false);
        historyRecycler = Utils.findView(rootView, R.id.recycler_history);

        // 8dp converted to pixels for the device's screen density.
        int offset = Utils.convertDpToPixel(8);

        historyRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        historyRecycler.addItemDecoration(new ListsFirstOffset(offset));
        loadTransactions();

        return rootView;
    }

    private void loadTransactions() {
        BillingTransaction.getTransactions(new Callback<List<BillingTransaction>, AppError>() {
            @Override
            public void onCompleted(List<BillingTransaction> result) {
                // The adapter is created only after the data arrives, along with the text to show
                // when the list is empty.
                BillingHistoryAdapter adapter = new BillingHistoryAdapter(result, false, getString(R.string.empty_history_text));
                historyRecycler.setAdapter(adapter);
            }

            @Override
            public void onError(AppError error) {

            }
        });
    }
}
