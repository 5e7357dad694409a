/*
 * Feeds a popup menu list. The constructor picks the labels from a string array resource and
 * builds a matching array of decoded icons according to type. TOP_MENU gives three icons, and any
 * other type gives the bottom menu with one icon. getView pairs the label and icon at the same
 * position, so the string array for a type must not have more entries than its icon array.
 */
package com.valronix.fastore.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valronix.fastore.R;

import static com.valronix.fastore.common.Utils.findView;

public class NewsListPopupAdapter extends BaseAdapter implements ListAdapter {
    private String[] list;
    private Bitmap[] listIcons;
    private LayoutInflater inflater;

    public static final int TOP_MENU = 0;
    public static final int BOTTOM_MENU = 1;

    public NewsListPopupAdapter(Context context, int type) {
        inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Any type other than TOP_MENU falls through to the bottom menu.
        if (type == TOP_MENU) {
            list = context.getResources().getStringArray(R.array.news_menu);
            listIcons = new Bitmap[]{BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_create_black_18dp),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_content_copy_black_18dp),
                    BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_delete_black_18dp)};
        } else {
            list = context.getResources().getStringArray(R.array.news_menu_bottom);
            listIcons = new Bitmap[]{BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_report_problem_black_24dp)};
        }
    }

    public int getCount() {
        // The row count comes from the label array, not the icon array.
        return list.length;
    }

    public Object getItem(int pos) {
        return list[pos];
    }

    public long getItemId(int pos) {
        // The id is simply the position.
        return pos;
    }

    public View getView(int pos, View inView, ViewGroup parent) {
        // A new row is inflated on every call and inView is ignored. Because the parent passed is
        // null, no parent layout params are applied to the row.
        View listView = inflater.inflate(R.layout.popup_item, null);
        TextView text = findView(listView, R.id.popup_item_text);
        ImageView image = findView(listView, R.id.popup_item_icon);
        text.setText(list[pos]);
        image.setImageBitmap(listIcons[pos]);
        // MULTIPLY darkens the icon with a semi-transparent black.
        image.setColorFilter(Color.parseColor("#8A000000"), PorterDuff.Mode.MULTIPLY);
        return listView;
    }

}
