package com.android.qmaker.core.uis.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * {@link RecyclerView.ItemDecoration} implementation that can be used for drawing a divider between the items of a
 * {@link RecyclerView}. This class uses a {@link Drawable} instance internally, so to use a custom drawable, simply
 * provide one in the constructor.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * {@link Drawable} to use as a divider between the items of the {@link RecyclerView}.
     */
    private Drawable mDivider;

    /**
     * Orientation of the current divider. It must take the value of {@link #HORIZONTAL_LIST} or
     * {@link #VERTICAL_LIST}.
     */
    private int mOrientation;

    /**
     * Constant for the horizontal orientation.
     */
    public static final int HORIZONTAL_LIST = 0;

    /**
     * Constant for the vertical orientation.
     */
    public static final int VERTICAL_LIST = 1;

    /**
     * Single theme attribute; the default constructor reads it back at index 0.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    /**
     * The given drawable resource will be used as divider
     */
    public DividerItemDecoration(Context context, int drawable, int orientation) {
        mDivider = ContextCompat.getDrawable(context, drawable);
        setOrientation(orientation);
    }

    /**
     * Default divider will be used
     */
    public DividerItemDecoration(Context context, int orientation) {
        // The theme's list divider is read before recycle(), since the TypedArray must not be used
        // after it returns to the pool.
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
        setOrientation(orientation);
    }

    /**
     * Any value other than the two constants throws IllegalArgumentException, and both
     * constructors call this, so a bad orientation fails at construction.
     */
    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL_LIST && orientation != VERTICAL_LIST) {
            throw new IllegalArgumentException("invalid orientation");
        }
        mOrientation = orientation;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // onDrawOver runs after the items are drawn, so the divider paints on top of them.
        if (mOrientation == VERTICAL_LIST) {
            drawVertical(c, parent);
        } else {
            drawHorizontal(c, parent);
        }

    }

    /**
     * Each divider spans the parent's width inside its horizontal padding and starts just below
     * the child's bottom margin. Example: bottom 100, bottomMargin 8, intrinsic height 2 gives a
     * band from 108 to 110.
     */
    public void drawVertical(Canvas c, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + mDivider.getIntrinsicHeight();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Each divider spans the parent's height inside its vertical padding and starts at the child's
     * right edge plus its right margin.
     */
    public void drawHorizontal(Canvas c, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        final int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();
            final int left = child.getRight() + params.rightMargin;
            final int right = left + mDivider.getIntrinsicWidth();
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }


    /**
     * The outRect is a rectangle that represents the padding for the item view. The
     * decoration will add padding to the item views depending on the size set on the outRect.
     *
     * @param outRect
     * @param child
     * @param parent
     * @param state
     */
    @Override
    public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
        // Only the last pass of the loop decides outRect. With one laid-out child the item gets
        // the divider height above and below, with several only below, and with none outRect stays
        // as passed in.
        int itemCount = parent.getChildCount();
        if (mOrientation == VERTICAL_LIST) {
            for (int i = 0; i < itemCount; i++) {
                if (i == 0)
                    outRect.set(0, mDivider.getIntrinsicHeight(), 0, mDivider.getIntrinsicHeight());
                else
                    outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
            }
        } else {
            // Leaves room on the right equal to the divider's intrinsic width.
            outRect.set(0, 0, mDivider.getIntrinsicWidth(), 0);
        }
    }
}
