package com.valronix.fastore.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.valronix.fastore.R;
import com.valronix.fastore.models.Product;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static com.valronix.fastore.common.Utils.findView;

/**
 * Product suggestions for an autocomplete field. The items come only from the caller (a server
 * search after each keystroke, or the seller's own products), through clear and addAll; the filter
 * does no matching of its own and shows whatever the adapter holds. The text put into the field is
 * the product's name (Product.toString).
 */
public class AutoCompleteProductAdapter extends ArrayAdapter<Product> {

    private Context context;
    private int rowLayout;
    private List<Product> list = new ArrayList<>();

    public AutoCompleteProductAdapter(Context context, List<Product> products, int rowLayout) {
        super(context, rowLayout);
        this.context = context;
        this.rowLayout = rowLayout;
        if (products != null) {
            list.addAll(products);
        }
    }

    @Override
    public void addAll(Collection<? extends Product> collection) {
        list.addAll(collection);
        notifyDataSetChanged();
    }

    @Override
    public void clear() {
        list.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Product getItem(int position) {
        return list.get(position);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View layout = view;
        if (layout == null) {
            layout = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        TextView productName = findView(layout, R.id.product_name);
        productName.setText(list.get(position).getName());
        return layout;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Set here, on the main thread, so the field opens its drop-down for the
                // current items
                results.count = list.size();
                notifyDataSetChanged();
            }
        };
    }
}
