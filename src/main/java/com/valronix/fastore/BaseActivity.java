/*
 * Base for the app's activities. It sets up the location helper and the fade animations, and on
 * Lollipop and later it sets the task colour. It also intercepts Back while a tip lesson is shown,
 * and gives subclasses helpers for fading views and showing snackbars.
 */
package com.valronix.fastore;

import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.valronix.fastore.common.LocationHelper;
import com.valronix.fastore.common.TipHelper;

public class BaseActivity extends AppCompatActivity {
    public FastoreApplication application;
    protected Animation fadeInAnimation, fadeOutAnimation;
    protected CoordinatorLayout coordinatorLayout;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every activity creation, before any subclass code that follows super.onCreate.
        LocationHelper.initialize(this);
        LocationService.initialize(this);
        LocationService.startLocationService();
        Window window = getWindow();
        application = (FastoreApplication) getApplication();
        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fast_fade_out);
        fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fast_fade_in);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            int color = ContextCompat.getColor(this, R.color.primary_dark);
            // The null label and icon keep the defaults; only the colour of the recents header
            // changes.
            ActivityManager.TaskDescription td = new ActivityManager.TaskDescription(null, null, color);
            setTaskDescription(td);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible tip lesson and does not leave the activity.
        if(TipHelper.isLessonShown()) {
            TipHelper.getLesson().hide();
        } else super.onBackPressed();
    }

    public void fadeAction(View v, boolean isFadeIn) {
        if (v != null) {
            // Fade-in acts only when the view is not already VISIBLE, and fade-out only when it is
            // currently VISIBLE, so repeated calls do not replay the animation.
            if ((v.getVisibility() != View.VISIBLE || !isFadeIn) && ((v.getVisibility() != View.INVISIBLE && v.getVisibility() != View.GONE) || isFadeIn)) {
                // Fading out ends at GONE, so the view also gives up its layout space.
                v.setVisibility(isFadeIn ? View.VISIBLE : View.GONE);
                if (fadeInAnimation != null && fadeOutAnimation != null)
                    v.startAnimation(isFadeIn ? fadeInAnimation : fadeOutAnimation);
            }
        }
    }

    protected void showLongSnack(int stringId) {
        // Subclasses must assign coordinatorLayout before calling this.
        Snackbar.make(coordinatorLayout, stringId, Snackbar.LENGTH_LONG).show();
    }
}
