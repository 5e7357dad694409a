/*
 * Chooses a Lesson tutorial, either from the type of the given activity or from a lesson number,
 * and shows it right away. The chosen lesson is kept in one static field, which isLessonShown and
 * getLesson read. The field holds the activity-bound lesson across calls.
 */
package com.valronix.fastore.common;

import android.annotation.SuppressLint;
import android.support.v7.app.AppCompatActivity;

import com.valronix.fastore.DrawerActivity;
import com.valronix.fastore.SellerBillingActivity;
import com.valronix.fastore.SellerProfileActivity;
import com.valronix.fastore.SellersNewsActivity;
import com.valronix.fastore.SellersOwnProfileActivity;
import com.valronix.fastore.SellersToolsActivity;
import com.valronix.fastore.app_learning.Lesson;
import com.valronix.fastore.app_learning.LessonSellerBilling;
import com.valronix.fastore.app_learning.LessonSellerNews;
import com.valronix.fastore.app_learning.LessonSellerPanel;
import com.valronix.fastore.app_learning.LessonSellerProfile;
import com.valronix.fastore.app_learning.LessonSellerTools;

public class TipHelper {

    @SuppressLint("StaticFieldLeak")
    private static Lesson lesson = null;

    public static void initialize(AppCompatActivity activity) {
        // The checks run in order and the first match wins; DrawerActivity is checked last and
        // gets the same panel lesson as SellerProfileActivity. For any other activity, the lesson
        // from an earlier call is kept and shown again.
        if (activity instanceof SellersNewsActivity) {
            lesson = new LessonSellerNews(activity);
        } else if (activity instanceof SellersOwnProfileActivity) {
            lesson = new LessonSellerProfile(activity);
        } else if (activity instanceof SellerProfileActivity) {
            lesson = new LessonSellerPanel(activity);
        } else if (activity instanceof SellerBillingActivity) {
            lesson = new LessonSellerBilling(activity);
        } else if (activity instanceof SellersToolsActivity) {
            lesson = new LessonSellerTools(activity);
        } else if (activity instanceof DrawerActivity) {
            lesson = new LessonSellerPanel(activity);
        }

        if (lesson != null)
            lesson.show();
    }

    public static void initialize(AppCompatActivity activity, int lessonNumber) {
        // Numbers other than 501 to 505 leave the field unchanged, so an earlier lesson is shown
        // again, or nothing is shown if none was ever set.
        switch(lessonNumber) {
            case 501: // seller panel
                lesson = new LessonSellerPanel(activity);
                break;
            case 502: // seller profile
                lesson = new LessonSellerProfile(activity);
                break;
            case 503: // seller news
                lesson = new LessonSellerNews(activity);
                break;
            case 504: // seller tools
                lesson = new LessonSellerTools(activity);
                break;
            case 505: // seller billing
                lesson = new LessonSellerBilling(activity);
                break;
        }


        if (lesson != null)
            lesson.show();
    }

    /**
     * Returns false when no lesson has been chosen yet.
     */
    public static boolean isLessonShown() {
        return lesson != null && lesson.isShown();
    }

    public static Lesson getLesson() {
        return lesson;
    }
}
