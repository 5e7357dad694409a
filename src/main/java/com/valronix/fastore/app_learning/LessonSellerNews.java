package com.valronix.fastore.app_learning;

import android.support.v7.app.AppCompatActivity;

/**
 * Lesson 503, the seller's deals: the list, editing a deal and scheduling it.
 */
public class LessonSellerNews extends Lesson {

    public LessonSellerNews(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected int[] getPageCodes() {
        return new int[]{5031, 5032, 5033};
    }
}
