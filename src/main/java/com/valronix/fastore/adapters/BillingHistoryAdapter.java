/*
 * Shows a billing transaction history in a RecyclerView using three kinds of row. When emptyRow is
 * set there is a single message row; otherwise each non-null list entry is a transaction row and
 * each null entry is a progress row. getItemViewType picks the kind, getResId maps it to a layout,
 * ViewHolder looks up that layout's views, and onBindViewHolder fills them and fades them in. The
 * Context used to load the fade animation is captured in onCreateViewHolder, so a holder must be
 * created before any bind.
 */
package com.valronix.fastore.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valronix.fastore.R;
import com.valronix.fastore.models.BillingTransaction;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import static com.valronix.fastore.common.Utils.findView;

public class BillingHistoryAdapter extends RecyclerView.Adapter<BillingHistoryAdapter.ViewHolder> {
    /**
     * Null entries stand for loading rows that show a progress bar.
     */
    private List<BillingTransaction> transactions;
    /**
     * When true, transactions is ignored and the adapter shows exactly one message row.
     */
    private boolean emptyRow;
    private String emptyText;
    private Context context;

    private static final int VIEW_PROGRESS = 0;
    private static final int VIEW_ITEM = 1;
    private static final int EMPTY_TEXT = 2;

    /**
     * The history fields are looked up for transaction rows only. emptyTitle and progressBar are
     * wrapped in try, so those two stay null when their view is absent.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView arrow;
        private TextView description;
        private TextView subDescription;
        private TextView sum;
        private TextView balance;

        private TextView emptyTitle;
        private ProgressBar progressBar;
        private final int viewType;

        public ViewHolder(View v, int viewType) {
            super(v);
            if (viewType == VIEW_ITEM) {
                arrow = findView(v, R.id.history_arrow);
                description = findView(v, R.id.history_description);
                subDescription = findView(v, R.id.history_sub_description);
                sum = findView(v, R.id.history_sum);
                balance = findView(v, R.id.history_balance);
            }
            try {
                emptyTitle = findView(v, R.id.empty_row_title);
            } catch (Exception e) {
            }
            try {
                progressBar = findView(v, R.id.progress_bar);
            } catch (Exception e) {
            }
            this.viewType = viewType;
        }
    }

    public BillingHistoryAdapter(List<BillingTransaction> transactions, boolean emptyRow, String emptyText) {
        this.transactions = transactions;
        this.emptyRow = emptyRow;
        this.emptyText = emptyText;
    }

    @Override
    public int getItemViewType(int position) {
        if (emptyRow) {
            return EMPTY_TEXT;
        } else {
            // With [t1, t2, null], the positions give VIEW_ITEM, VIEW_ITEM, VIEW_PROGRESS.
            return transactions.get(position) != null ? VIEW_ITEM : VIEW_PROGRESS;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = inflateView(viewGroup, getResId(viewType));
        // Saved for onBindViewHolder, which needs it to load the animation.
        context = v.getContext();
        return new ViewHolder(v, viewType);
    }

    private View inflateView(ViewGroup viewGroup, int layout) {
        return LayoutInflater.from(viewGroup.getContext())
                .inflate(layout, viewGroup, false);
    }

    private int getResId(int viewType) {
        if (!emptyRow) {
            // When emptyRow is false, any view type other than VIEW_ITEM gets the progress layout.
            return (viewType == VIEW_ITEM) ? R.layout.list_item_billing_transaction : R.layout.progress_item;
        } else {
            return R.layout.list_item_empty;
        }
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.fast_fade_in);
        if (emptyRow) {
            holder.emptyTitle.setText(emptyText);
            holder.emptyTitle.startAnimation(animation);
        } else {
            if (holder.viewType == VIEW_ITEM) {
                final BillingTransaction transaction = transactions.get(position);

                String subDescription = transaction.getDescription();
                holder.subDescription.setText(subDescription);
                holder.subDescription.startAnimation(animation);

                // The amount is formatted as US currency and the dollar sign is removed, then a
                // sign is added. For example, 1234.5 becomes "$1,234.50", then "1,234.50", then "+
                // 1,234.50" for income or "- 1,234.50" otherwise.
                String sum = NumberFormat.getCurrencyInstance(Locale.US).format(transaction.getSum()).replace("$", "");
                if (transaction.isIncome()) {
                    sum = "+ " + sum;
                } else {
                    sum = "- " + sum;
                }
                holder.sum.setText(sum);
                holder.sum.startAnimation(animation);

                // The balance uses the same currency formatting but gets no sign prefix.
                String balance = NumberFormat.getCurrencyInstance(Locale.US).format(transaction.getBalance()).replace("$", "");
                holder.balance.setText(balance);
                holder.balance.startAnimation(animation);

                // This must run before the date line below. setArrow resets description to the
                // income or consumption label, and the date is then appended to that label.
                // Because the label is reset on every bind, the date does not pile up when a row
                // is reused.
                setArrow(transaction.isIncome(), holder);
                holder.arrow.startAnimation(animation);

                String date = holder.description.getText() + ", " + transaction.getDate();
                holder.description.setText(date);
            } else {
                // Non-item rows use the progress layout, so progressBar is the view that was found
                // for this holder.
                holder.progressBar.setIndeterminate(true);
                holder.progressBar.startAnimation(animation);
            }
        }
    }

    private void setArrow(boolean isIncome, ViewHolder holder) {
        String color;
        if (isIncome) {
            holder.arrow.setImageResource(R.drawable.ic_arrow_upward_black_24dp);
            holder.description.setText(R.string.history_income);
            color = "#03A9F4";
        } else {
            holder.arrow.setImageResource(R.drawable.ic_arrow_downward_black_24dp);
            holder.description.setText(R.string.history_consumption);
            color = "#FFDD2C00";
        }
        // SRC_ATOP tints only the arrow's drawn pixels with the chosen color.
        holder.arrow.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public int getItemCount() {
        // The empty row counts as exactly one row; a null list counts as zero rows.
        if (emptyRow) {
            return 1;
        } else if (transactions == null) {
            return 0;
        } else {
            return transactions.size();
        }
    }
}
