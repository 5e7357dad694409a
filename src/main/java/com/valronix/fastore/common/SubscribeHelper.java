/*
 * Shows three subscription dialogs and reports the user's choice through Callback.onCompleted;
 * none of them passes an AppError. showDialogAll asks whether to subscribe to all products or pick
 * some. showDialogProducts lets the user tick products, and unsubscribeAlertDialog confirms an
 * unsubscribe. Every callback fires before its dialog is dismissed.
 */
package com.valronix.fastore.common;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.valronix.fastore.R;
import com.valronix.fastore.models.Product;

import java.util.ArrayList;
import java.util.List;

public class SubscribeHelper {
    /**
     * The "all" button reports true and the "select" button reports false. Nothing is reported if
     * the dialog is closed any other way.
     */
    public static void showDialogAll(Context context, final Callback<Boolean, AppError> callback) {
        View view = View.inflate(context, R.layout.dialog_subscribe_all, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.subscribe_dialog_titles);
        builder.setView(view);
        builder.setMessage(R.string.subscribe_dialog_message);

        final AlertDialog dialog = builder.create();
        dialog.show();

        // The buttons come from the view inflated above, so they can be found directly in it.
        Button all = view.findViewById(R.id.all_products);
        Button select = view.findViewById(R.id.select_products);

        all.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCompleted(true);
                dialog.dismiss();
            }
        });

        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callback.onCompleted(false);
                dialog.dismiss();
            }
        });

    }



    /**
     * Collects the ticked products and reports them only when the positive button is pressed; the
     * negative button closes without a callback.
     */
    public static void showDialogProducts(final Context context, final List<Product> products, final Callback<List<Product>, AppError> callback) {
        final List<Product> subscribeList = new ArrayList<Product>();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.subscribe_dialog_products_message);

        CharSequence[] prods = getArrayOfProducts(products);
        // All entries start unticked, so the list starts empty and follows each toggle.
        boolean[] checked = new boolean[prods.length];
        builder.setMultiChoiceItems(prods, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
              if(isChecked){
                  // which indexes both the name array and products, since getArrayOfProducts keeps
                  // the list order. Unticking removes by Product equality.
                  subscribeList.add(products.get(which));
              }else{
                  subscribeList.remove(products.get(which));
              }
            }
        });

        builder.setPositiveButton(R.string.subscribe_positive_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Passes the list that the tick listener keeps filling, rather than a copy.
                callback.onCompleted(subscribeList);
                dialog.dismiss();
            }
        });

        builder.setNegativeButton(R.string.subscribe_negative_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        // Colours are set in the show listener, once the dialog's buttons exist.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                int accentColor = ContextCompat.getColor(context, R.color.accent);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(accentColor);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(accentColor);

            }
        });
        dialog.show();
    }

    /**
     * Confirm reports true and cancel reports false. Since the dialog is cancelable, closing it
     * with back or an outside tap reports nothing.
     */
    public static void unsubscribeAlertDialog(Context context, final Callback<Boolean, AppError> callback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        alertDialog.setMessage(R.string.unsubsribe_dialog_message);

        alertDialog.setPositiveButton(R.string.unsubsribe_dialog_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onCompleted(true);
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onCompleted(false);
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(true);
        alertDialog.show();
    }

    private static CharSequence[] getArrayOfProducts(List<Product> products) {
        CharSequence[] result = new CharSequence[products.size()];
        for (int i = 0; i < products.size(); i++) {
            result[i] = products.get(i).getName();
        }
        return result;
    }


}
