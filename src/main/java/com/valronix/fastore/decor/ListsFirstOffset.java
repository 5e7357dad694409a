/*
 * Only the row at adapter position 0 gets the offset as a top inset; other rows, and views with no
 * adapter position, are left as they are.
 */
package com.valronix.fastore.decor;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts a gap above the first row of a list.
 */
public class ListsFirstOffset extends RecyclerView.ItemDecoration {

    private int offset;

    public ListsFirstOffset(int offsetPx) {
        this.offset = offsetPx;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = offset;
        }
    }
}
