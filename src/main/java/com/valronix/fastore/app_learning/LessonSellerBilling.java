package com.valronix.fastore.app_learning;

import android.support.v7.app.AppCompatActivity;

/**
 * Lesson 505, payment: recharging the balance and how it is debited.
 */
public class LessonSellerBilling extends Lesson {

    public LessonSellerBilling(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected int[] getPageCodes() {
        return new int[]{5051, 5052};
    }
}
