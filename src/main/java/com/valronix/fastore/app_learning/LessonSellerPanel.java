package com.valronix.fastore.app_learning;

import android.support.v7.app.AppCompatActivity;

/**
 * Lesson 501, the seller panel: profile, deals, statistics, payment and tools.
 */
public class LessonSellerPanel extends Lesson {

    public LessonSellerPanel(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected int[] getPageCodes() {
        return new int[]{5011, 5012, 5013, 5014, 5015};
    }
}
