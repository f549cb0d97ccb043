package com.bralalin.tab.widget;

import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the items of a linear list: each item after the first keeps the given space from the one
 * before it.
 */
public class LinearSpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int orientation;

    public LinearSpacesItemDecoration(int space, int orientation) {
        this.space = space;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 gets no offset, nor does NO_POSITION (-1), which an item being removed can
        // report.
        if (parent.getChildAdapterPosition(view) > 0) {
            // Any orientation other than HORIZONTAL is spaced as vertical.
            if (orientation == LinearLayoutManager.HORIZONTAL) {
                outRect.left = space;
            } else {
                outRect.top = space;
            }
        }
    }
}
