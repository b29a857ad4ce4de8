/*
 * RecyclerView that follows each normal layout request with one deferred relayout at its current
 * bounds. requestLayout and the posted runnable share the layoutPending flag, so any number of
 * requests made before the runnable runs collapse into a single queued pass.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that lays itself out again right after each layout request.
 */
public class PatchedRecyclerView extends RecyclerView {

    /**
     * True from the moment a relayout runnable is posted until it starts running; while true,
     * further requestLayout calls skip posting another one.
     */
    private boolean layoutPending = false;

    public PatchedRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatchedRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void requestLayout() {
        super.requestLayout();

        if(!layoutPending){
            layoutPending = true;
            // The runnable runs later on the view's message queue. It clears the flag before
            // laying out, so a requestLayout raised during this pass queues a fresh runnable
            // instead of being dropped.
            post(new Runnable() {
                @Override
                public void run() {
                    layoutPending = false;
                    // Lays the view out again at its current left, top, right and bottom, then
                    // calls onLayout directly with changed set to false so the children are
                    // positioned again at those same bounds.
                    layout(PatchedRecyclerView.this.getLeft(),PatchedRecyclerView.this.getTop(),PatchedRecyclerView.this.getRight(),PatchedRecyclerView.this.getBottom());
                    onLayout(false,PatchedRecyclerView.this.getLeft(),PatchedRecyclerView.this.getTop(),PatchedRecyclerView.this.getRight(),PatchedRecyclerView.this.getBottom());
                }
            });
        }

    }
}
