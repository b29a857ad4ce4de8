/*
 * A GestureDetector watches the touches the RecyclerView lets the listener intercept. A single tap
 * reported by the detector becomes onClick for the row under the event, and the detector's
 * long-press callback calls onLongClick. Interception is always declined, so scrolling and the
 * rows' own touch handling go on as usual.
 */
package com.android.qmaker.core.uis.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a RecyclerView into onClick and onLongClick with the
 * row's view and adapter position.
 */
public abstract class RecyclerClickListener implements RecyclerView.OnItemTouchListener {

    final RecyclerView recyclerView;
    final GestureDetector gestureDetector;

    public RecyclerClickListener(final RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes onTouchEvent report the tap, which is what fires onClick.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null)
                    onLongClick(child, recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    protected abstract void onClick(View view, int position);

    protected abstract void onLongClick(View view, int position);

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // Events away from any row never reach the detector, because the child check comes first.
        if (child != null && gestureDetector.onTouchEvent(e))
            onClick(child, rv.getChildAdapterPosition(child));
        // Never intercepts, so the RecyclerView and its rows still get every event.
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
