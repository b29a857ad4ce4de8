/*
 * getItemOffsets reserves space after each child, and onDraw paints the drawable into that space.
 * Both decide through hasDivider, so the reserved space and the drawing always agree.
 * setShowLastDivider returns this so it can be chained. Any orientation value other than VERTICAL
 * takes the horizontal branches.
 */
package ui.decor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a divider after each row of a RecyclerView (VERTICAL, 1) or after each column
 * (HORIZONTAL, 0), with the theme's list divider or a given drawable. The divider after the last
 * item can be left out.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    final Drawable divider;
    final int orientation;
    /**
     * True by default; while true, hasDivider skips the adapter lookup entirely.
     */
    boolean showLastDivider = true;

    public DividerItemDecoration(Context context, int orientation) {
        // obtainStyledAttributes reads the theme's listDivider and the array is recycled once
        // read. If the theme gives no drawable, divider stays null and no space or line appears.
        TypedArray attributes = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        this.divider = attributes.getDrawable(0);
        attributes.recycle();
        this.orientation = orientation;
    }

    public DividerItemDecoration(Context context, int drawableRes, int orientation) {
        this.divider = ContextCompat.getDrawable(context, drawableRes);
        this.orientation = orientation;
    }

    public DividerItemDecoration setShowLastDivider(boolean show) {
        this.showLastDivider = show;
        return this;
    }

    /**
     * Example with showLastDivider false and 5 items: positions 0 to 3 get a divider and position
     * 4 does not. A child with no adapter position, or a list with no adapter, keeps its divider.
     */
    private boolean hasDivider(View child, RecyclerView parent) {
        if (divider == null)
            return false;
        if (showLastDivider)
            return true;
        RecyclerView.Adapter adapter = parent.getAdapter();
        int position = parent.getChildAdapterPosition(child);
        return adapter == null || position < 0 || position < adapter.getItemCount() - 1;
    }

    /**
     * The inset equals the drawable's intrinsic height below a row, or its intrinsic width to the
     * right of a column, so the drawing in onDraw fits exactly.
     */
    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (!hasDivider(view, parent)) {
            outRect.set(0, 0, 0, 0);
        } else if (orientation == VERTICAL) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        } else {
            outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
        }
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (divider == null)
            return;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!hasDivider(child, parent))
                continue;
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if (orientation == VERTICAL) {
                // Adding the margin and translationY makes the line follow a row while it
                // animates; it spans the parent's width inside its padding.
                int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
                divider.setBounds(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(),
                        top + divider.getIntrinsicHeight());
            } else {
                // The same placement as above, turned sideways: it follows translationX and spans
                // the parent's height inside its padding.
                int left = child.getRight() + params.rightMargin + Math.round(child.getTranslationX());
                divider.setBounds(left, parent.getPaddingTop(), left + divider.getIntrinsicWidth(),
                        parent.getHeight() - parent.getPaddingBottom());
            }
            // The single drawable is given new bounds and drawn again for each child.
            divider.draw(canvas);
        }
    }
}
