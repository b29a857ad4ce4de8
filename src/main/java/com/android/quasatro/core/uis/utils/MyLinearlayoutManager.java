/*
 * Measures a RecyclerView's children itself whenever either measure spec is not EXACTLY, so the
 * list can size itself to its content. Along the orientation it adds up child sizes until the
 * bound is reached. Across it, the first child's size is used, and padding is then added and the
 * result clamped to the bounds. A two-slot array is shared by every child measurement and can be
 * seeded with a fallback size. A reflective flag write runs around each child measure, and after
 * measuring an optional attached RecyclerView gets its overscroll mode set from whether the
 * content fit.
 */
package com.android.quasatro.core.uis.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

/**
 * MyLinearlayoutManager class. An enhanced linearlayout manager for use with {@link RecyclerView} most
 * aim is to handle support for wrap_content dimension scenarii.
 */
public class MyLinearlayoutManager extends LinearLayoutManager {

    /**
     * Looked up once and then reused by every instance.
     */
    private static Field hiddenFlagField;
    /**
     * Set to false by the first failed lookup or write, after which no reflective write is tried
     * again.
     */
    private static boolean reflectionEnabled = true;
    private RecyclerView recyclerView;
    private int fallbackSize;
    private int scrollMode;
    /**
     * Holds the last child's width and height. A skipped, unmeasurable or unmeasured item reuses
     * whatever it holds, so that size is counted again.
     */
    private int[] measuredSizes = new int[2];
    /**
     * Filled by calculateItemDecorationsForChild; the decoration sizes are then read through the
     * get*Decoration* calls.
     */
    private Rect tempRect = new Rect();
    /**
     * When true, no child is measured, and the stored sizes count once for every item.
     */
    private boolean skipMeasure;

    protected MyLinearlayoutManager() {
        super(null);
    }

    // Seeds the sizes with the given dimension and the fallback size when nothing was measured yet
    private void fillMeasuredSizes(int w, int h, boolean isVertical) {
        // Seeds only when both slots are zero. For example, vertical with w 1080 and fallbackSize
        // 48 gives [1080, 48].
        if (measuredSizes[0] == 0 && measuredSizes[1] == 0) {
            if (isVertical) {
                measuredSizes[0] = w;
                measuredSizes[1] = fallbackSize;
            } else {
                measuredSizes[0] = fallbackSize;
                measuredSizes[1] = h;
            }
        }
    }

    private void onSkippedItem(int position) {

    }

    // Sets the hidden flag "c" of the layout params by reflection; reflection is disabled after a failure
    private static void bypassDecorCheck(RecyclerView.LayoutParams lp) {
        if (reflectionEnabled) {
            try {
                if (hiddenFlagField == null) {
                    hiddenFlagField = RecyclerView.LayoutParams.class.getDeclaredField("c");
                    hiddenFlagField.setAccessible(true);
                }
                hiddenFlagField.set(lp, true);
            } catch (NoSuchFieldException | IllegalAccessException e) {
                disableReflection();
            }
        }

    }

    public static int unspecifiedSpec() {
        return View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    // Measures the child at the given position and writes its size including margins into output
    private void measureChild(RecyclerView.Recycler recycler, int index, int widthSpace, int heightSpace, int[] output) {
        View child;
        try {
            // A position the recycler cannot supply leaves output untouched, so the caller counts
            // the previous sizes again.
            child = recycler.getViewForPosition(index);
        } catch (IndexOutOfBoundsException e) {
            return;
        }
        RecyclerView.LayoutParams currentLp = (RecyclerView.LayoutParams) child.getLayoutParams();
        // vPadding holds the left and right padding and feeds the width spec; hPadding holds top
        // and bottom and feeds the height spec.
        int vPadding = getPaddingLeft() + getPaddingRight();
        int hPadding = getPaddingTop() + getPaddingBottom();
        int vMargin = currentLp.leftMargin + currentLp.rightMargin;
        int hMargin = currentLp.topMargin + currentLp.bottomMargin;
        bypassDecorCheck(currentLp);
        calculateItemDecorationsForChild(child, tempRect);
        int vDecor = getRightDecorationWidth(child) + getLeftDecorationWidth(child);
        int hDecor = getTopDecorationHeight(child) + getBottomDecorationHeight(child);
        // On a scrolling axis a child gets EXACTLY for a fixed size and is unbounded otherwise. On
        // the other axis it is limited to the space minus padding, margins and decorations, for
        // example 1080 minus 32 minus 16 gives 1032.
        int widthSpec = RecyclerView.LayoutManager.getChildMeasureSpec(widthSpace,
                vPadding + vMargin + vDecor,
                currentLp.width,
                canScrollHorizontally());
        int heightSpec = RecyclerView.LayoutManager.getChildMeasureSpec(heightSpace,
                hPadding + hMargin + hDecor,
                currentLp.height,
                canScrollVertically());
        child.measure(widthSpec, heightSpec);
        // Sizes include margins. For example, getDecoratedMeasuredWidth(child) of 100 with margins of 8 and 8 gives 116.
        output[0] = getDecoratedMeasuredWidth(child) + currentLp.leftMargin + currentLp.rightMargin;
        output[1] = getDecoratedMeasuredHeight(child) + currentLp.bottomMargin + currentLp.topMargin;
        // The flag is written again after measuring, before the view returns to the recycler.
        bypassDecorCheck(currentLp);
        // Returned to the recycler so the later layout pass can reuse the view.
        recycler.recycleView(child);
    }

    private static void disableReflection() {
        reflectionEnabled = false;
    }

    @Override
    public void setOrientation(int orientation) {
        // The sizes are cleared only when the given orientation differs from getOrientation(), so the next
        // measure seeds them again.
        if (measuredSizes != null && getOrientation() != orientation) {
            measuredSizes[0] = measuredSizes[1] = 0;
        }
        super.setOrientation(orientation);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int wMode = View.MeasureSpec.getMode(widthSpec);
        final int hMode = View.MeasureSpec.getMode(heightSpec);

        final int width = View.MeasureSpec.getSize(widthSpec);
        final int height = View.MeasureSpec.getSize(heightSpec);

        final boolean hasWidthBound = wMode != View.MeasureSpec.UNSPECIFIED;
        final boolean hasHeightBound = hMode != View.MeasureSpec.UNSPECIFIED;

        final boolean widthFixed = wMode == View.MeasureSpec.EXACTLY;
        final boolean heightFixed = hMode == View.MeasureSpec.EXACTLY;

        final int unspecifiedSpec = unspecifiedSpec();

        if (widthFixed && heightFixed) {
            // Both sizes are fixed, so the normal measurement applies unchanged.
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        } else {
            final boolean isVertical = getOrientation() == VERTICAL;
            fillMeasuredSizes(width, height, isVertical);
            // Drops the recycler's scrap and cached views before children are fetched for
            // measuring.
            recycler.clear();
            // The state count limits which positions are measured; positions from it up to the
            // manager's own count go to onSkippedItem.
            int itemCount = state.getItemCount();
            int viewCount = getItemCount();
            int totalWidth = 0;
            int totalHeight = 0;
            final boolean couldFit;
            final int overScrollMode;
            int[] measuredSizes;
            for (int index = 0; index < viewCount; index++) {
                if (isVertical) {
                    if (!skipMeasure) {
                        if (index < itemCount) {
                            measureChild(recycler, index, width, unspecifiedSpec, this.measuredSizes);
                        } else {
                            onSkippedItem(index);
                        }
                    }

                    measuredSizes = this.measuredSizes;
                    // Vertical lists add up heights and take their width from the first item only.
                    totalHeight += measuredSizes[1];
                    if (index == 0) {
                        totalWidth = measuredSizes[0];
                    }

                    // For example, items 200 high under AT_MOST 500 stop after the third, with
                    // totalHeight 600.
                    if (hasHeightBound && totalHeight >= height) {
                        break;
                    }
                } else {
                    if (!skipMeasure) {
                        if (index < itemCount) {
                            measureChild(recycler, index, unspecifiedSpec, height, this.measuredSizes);
                        } else {
                            onSkippedItem(index);
                        }
                    }
                    measuredSizes = this.measuredSizes;
                    totalWidth += measuredSizes[0];
                    if (index == 0) {
                        totalHeight = measuredSizes[1];
                    }


                    if (hasWidthBound && totalWidth >= width) {
                        break;
                    }
                }
            }

            // Padding is added only when the size is not fixed, and any bounded mode then clamps.
            // For example, 600 plus 16 padding under AT_MOST 500 gives 500.
            totalWidth = widthFixed ?
                    width
                    : totalWidth + getPaddingLeft() + getPaddingRight();
            if (wMode != View.MeasureSpec.UNSPECIFIED) {
                totalWidth = Math.min(totalWidth, width);
            }
            totalHeight = heightFixed ?
                    height
                    : totalHeight + getPaddingTop() + getPaddingBottom();
            if (hMode != View.MeasureSpec.UNSPECIFIED) {
                totalHeight = Math.min(totalHeight, height);
            }
            setMeasuredDimension(totalWidth, totalHeight);
            // Runs only with an attached RecyclerView and scrollMode 1. Content that fits, because
            // it is unbounded or smaller than the bound along the orientation, gets
            // OVER_SCROLL_NEVER. Content that filled the bound gets OVER_SCROLL_ALWAYS, for
            // example a height clamped to 500 under AT_MOST 500.
            if (recyclerView != null && scrollMode == 1) {
                couldFit = (isVertical
                        && (hMode == View.MeasureSpec.UNSPECIFIED || totalHeight < height))
                        ||
                        (!isVertical
                                && (wMode == View.MeasureSpec.UNSPECIFIED || totalWidth < width));
                overScrollMode = couldFit ? RecyclerView.OVER_SCROLL_NEVER : RecyclerView.OVER_SCROLL_ALWAYS;
                ViewCompat.setOverScrollMode(recyclerView, overScrollMode);
            }
        }
    }
}
