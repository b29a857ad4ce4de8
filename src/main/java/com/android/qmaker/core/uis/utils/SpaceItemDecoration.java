package com.android.qmaker.core.uis.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * This item will apply change to view padding to enable the GridView make a correct rendering
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * spanCount divides positions and spacing, so it must not be zero. Integer division truncates
     * when spacing is not a multiple of it.
     */
    private int spanCount;
    private int spacing;
    private boolean includeEdge;

    public SpaceItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column
        if (includeEdge) {
            // Example with spanCount 3 and spacing 12: left edges are 12, 8 and 4, right edges are
            // 4, 8 and 12. Each item gets 16 in total, and every gap, outer edges included, is 12.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            // Only the first row gets space above, and every row gets space below.
            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            // With spanCount 3 and spacing 12, left edges are 0, 4 and 8 and right edges are 8, 4
            // and 0. Each item gets 8, inner gaps are 12 and outer edges 0.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
            // Every row except the first gets space above, and the outer edges get none.
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }

}
