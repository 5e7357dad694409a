package com.valronix.fastore.app_learning;

import android.support.v7.app.AppCompatActivity;

/**
 * Lesson 504, the seller tools: posting to social networks and inviting friends.
 */
public class LessonSellerTools extends Lesson {

    public LessonSellerTools(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected int[] getPageCodes() {
        return new int[]{5041, 5042};
    }
}
