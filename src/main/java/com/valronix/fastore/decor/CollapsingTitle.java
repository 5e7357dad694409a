/*
 * Shrinks a title TextView and moves it as an AppBarLayout collapses, and switches the status bar
 * between translucent and a solid color. setAppBar registers an offset listener. On each scroll
 * step the listener maps the last turnHeight of scrolling to a factor from 0 to 1, interpolates
 * the padding and height from it, and calls expandTitle. expandTitle uses expandedTitle and first
 * so the size animation runs only when the state flips, and the first expand is applied without
 * animation.
 */
package com.valronix.fastore.decor;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valronix.fastore.R;
import com.valronix.fastore.common.AnimationHelper;
import com.valronix.fastore.common.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class CollapsingTitle extends TextView {
    /**
     * True while the title is at, or animating toward, the expanded size.
     */
    private boolean expandedTitle;
    private float collapsedTextSize;
    private float expandedTextSize;
    /**
     * Cleared by the first expand request, which sets the size directly instead of animating.
     */
    private boolean first = true;
    private Context context;

    public CollapsingTitle(Context context) {
        super(context);
        initialize(context);
    }
    public CollapsingTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }
    public CollapsingTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
    }

    /**
     * The view must already sit in a CollapsingToolbarLayout, or the cast throws
     * ClassCastException. getDimension returns pixels, which matches the COMPLEX_UNIT_PX used in
     * expandTitle.
     */
    public void setAppBar(AppBarLayout appBarLayout, final Activity activity) {
        final CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) getLayoutParams();
        collapsedTextSize = getResources().getDimension(R.dimen.toolbar_collapsed_title);
        expandedTextSize = getResources().getDimension(R.dimen.toolbar_expanded_title);

        // Each pair is the value at factor 0 and at factor 1: left padding goes from 32 to 72 dp,
        // right padding from 32 to 60 dp, and height from 78 to 56 dp.
        final float paddingStart = Utils.convertDpToPixel(32);
        final float paddingEndLeft = Utils.convertDpToPixel(72);
        final float paddingStartBottom = Utils.convertDpToPixel(78);
        final float heightEnd = Utils.convertDpToPixel(56);
        final float paddingEndRight = Utils.convertDpToPixel(60);
        final float turnHeight = Utils.convertDpToPixel(56);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                int scrollRange = appBarLayout.getTotalScrollRange();
                // verticalOffset is 0 when fully expanded and falls to minus the scroll range when
                // collapsed, so value is the header height still left to collapse.
                int value = scrollRange + verticalOffset;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Window window = activity.getWindow();
                    if (value > Utils.convertDpToPixel(50)) {
                        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    } else {
                        // A translucent status bar ignores setStatusBarColor, so the flag is
                        // cleared and system bar drawing is enabled before the color is set.
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(ContextCompat.getColor(context, R.color.primary_dark));
                    }
                }

                // Only the last turnHeight of scrolling drives the change: with a range of 200 and
                // turnHeight 56, turnStart is 144. A range under turnHeight makes turnStart
                // negative, so the factor is above 0 even when fully expanded.
                float turnStart = appBarLayout.getTotalScrollRange() - turnHeight;
                float coef = 0;

                if (Math.abs(verticalOffset) > turnStart) {
                    // An offset of -172 gives (172 - 144) / 56 = 0.5, and full collapse gives 1.
                    BigDecimal inPercents = new BigDecimal((Math.abs(verticalOffset) - turnStart) / turnHeight);
                    // Rounds to three decimals, so 0.12345 becomes 0.123.
                    inPercents = inPercents.setScale(3, RoundingMode.HALF_UP);
                    coef = inPercents.floatValue();
                    expandTitle(false);
                } else {
                    expandTitle(true);
                }

                // With factor 0.5 the results are: left 32 + 40 * 0.5 = 52, right 32 + 28 * 0.5 =
                // 46, height 78 - 22 * 0.5 = 67.
                float paddingResultLeft = paddingStart + (paddingEndLeft - paddingStart) * coef;
                float paddingResultRight = paddingStart + (paddingEndRight - paddingStart) * coef;
                float heightResult = paddingStartBottom + (heightEnd - paddingStartBottom) * coef;

                setPadding((int) paddingResultLeft, 0, (int) paddingResultRight, 0);

                params.height = (int) heightResult;
            }
        });
    }

    /**
     * A collapse request made while first is still true does nothing, because expandedTitle starts
     * false. The next expand request still takes the direct path.
     */
    private void expandTitle(boolean expand) {
        if (expand) {
            if (first) {
                expandedTitle = true;
                first = false;
                this.setTextSize(TypedValue.COMPLEX_UNIT_PX, expandedTextSize);
            } else {
                if (!expandedTitle) {
                    expandedTitle = true;
                    AnimationHelper.expandText(this, collapsedTextSize, expandedTextSize);
                }
            }
        } else {
            if (expandedTitle) {
                expandedTitle = false;
                AnimationHelper.expandText(this, expandedTextSize, collapsedTextSize);
            }
        }
    }
}
