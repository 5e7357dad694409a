/*
 * Small static helpers for unit conversion, view lookup and decimal rounding.
 */
package com.valronix.fastore.common;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;

public class Utils {
    public static int convertDpToPixel(float dp) {
        float px = dp * (Resources.getSystem().getDisplayMetrics().density);
        // Adding 0.5 before truncating rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5,
        // which becomes 5.
        return (int) (px + 0.5f);
    }

    /**
     * Throws instead of returning null. The unchecked cast means a wrong type fails with a
     * ClassCastException at the caller's assignment.
     */
    public static <T extends View> T findView(View rootView, int id) {
        View view = rootView.findViewById(id);
        if (view == null)
            throw new IllegalStateException("View " + id + " is not found");

        return (T)view;
    }

    public static <T extends View> T findView(Activity activity, int id) {
        View view = activity.findViewById(id);
        if (view == null)
            throw new IllegalStateException("View " + id + " is not found");

        return (T) view;
    }

    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        // round(3.14159, 2) uses factor 100, gives 314.159, rounds it to 314 and returns 3.14.
        long factor = (long) Math.pow(10, places);
        long tmp = Math.round(value * factor);
        return (double) tmp / factor;
    }

}
