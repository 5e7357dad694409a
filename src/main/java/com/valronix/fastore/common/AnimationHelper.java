package com.valronix.fastore.common;

import android.animation.ValueAnimator;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Small view animations: text size changes and height expand or collapse.
 */
public class AnimationHelper {

    private static final String TAG = "AnimationHelper";

    private static final int DURATION = 200;

    // Animates the text size in pixels from one value to the other
    public static void expandText(final TextView view, float fromPx, float toPx) {
        ValueAnimator animator = ValueAnimator.ofFloat(fromPx, toPx);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, (Float) animation.getAnimatedValue());
            }
        });
        animator.start();
    }

    // Shows the view and grows its height from the current one to the target
    public static void expand(final View view, int targetHeightPx) {
        int start = view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
        view.getLayoutParams().height = start;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, start, targetHeightPx, false);
    }

    // Shrinks the height to zero, then hides the view
    public static void collapse(final View view) {
        animateHeight(view, view.getHeight(), 0, true);
    }

    private static void animateHeight(final View view, int from, final int to, final boolean hideAtEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = value;
                view.setLayoutParams(params);
                if (hideAtEnd && value == to) {
                    view.setVisibility(View.GONE);
                }
            }
        });
        animator.start();
    }
}
