/*
 * onMeasure and onLayout walk the visible children with the same wrap rule, so the size reported
 * by measure matches where layout puts them. A child starts a new line when it is not first on its
 * line and its right edge would pass the content width. A line is as tall as its tallest child
 * plus that child's vertical spacing. GONE children take no space.
 */
package com.valronix.fastore.decor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and wraps them onto new lines. Each child's
 * LayoutParams width and height are not its size: they are the horizontal and vertical spacing
 * kept after it. Children are measured at their own (wrap content) size.
 */
public class FlowLayout extends ViewGroup {

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit the cap is MAX_VALUE, so every child stays on one line.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // Children may be at most the content width, clamped to zero when the padding exceeds the
        // given size.
        int childWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0),
                widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(childWidthSpec, childHeightSpec);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            // With maxWidth 100, a child 60 wide and spacing 10, x becomes 70; a next child 50
            // wide ends at 120 and wraps to x = 0. The x > 0 check puts a child wider than the
            // line at the start of a line instead of wrapping before it onto an empty line.
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            // The reported width leaves out the spacing after the last child of a line.
            usedWidth = Math.max(usedWidth, x + w);
            x += w + spacingX(child);
            lineHeight = Math.max(lineHeight, h + spacingY(child));
        }

        int width = usedWidth + getPaddingLeft() + getPaddingRight();
        int height = y + lineHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size within the limits the parent gave.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The width here is the one actually assigned, which can differ from the one measured
        // against.
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (x > 0 && x + w > maxWidth) {
                x = 0;
                y += lineHeight;
                lineHeight = 0;
            }
            child.layout(getPaddingLeft() + x, getPaddingTop() + y,
                    getPaddingLeft() + x + w, getPaddingTop() + y + h);
            x += w + spacingX(child);
            lineHeight = Math.max(lineHeight, h + spacingY(child));
        }
    }

    private static int spacingX(View child) {
        // Negative values, such as MATCH_PARENT or WRAP_CONTENT, count as no spacing.
        return Math.max(child.getLayoutParams().width, 0);
    }

    private static int spacingY(View child) {
        return Math.max(child.getLayoutParams().height, 0);
    }
}
