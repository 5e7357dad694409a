package com.valronix.fastore.app_learning;

import android.support.v7.app.AppCompatActivity;

/**
 * Lesson 502, the seller profile: the profile, editing it and setting its location.
 */
public class LessonSellerProfile extends Lesson {

    public LessonSellerProfile(AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected int[] getPageCodes() {
        return new int[]{5021, 5022, 5023};
    }
}
