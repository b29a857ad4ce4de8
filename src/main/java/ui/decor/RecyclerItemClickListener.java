/*
 * Every intercepted event over a row goes to a GestureDetector. A tap shows up as onTouchEvent
 * returning true on its up event, which reports onItemClick. A long press is reported from the
 * detector's own callback. The RecyclerView never gives the gesture away, so scrolling and the
 * rows' own touch handling go on as usual.
 */
package ui.decor;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a RecyclerView into onItemClick and onItemLongClick,
 * with the row view and its adapter position.
 */
public abstract class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    final RecyclerView recyclerView;
    final GestureDetector gestureDetector;

    public RecyclerItemClickListener(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.gestureDetector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                // Returning true makes onTouchEvent return true only on the up event of a tap,
                // which is the signal used in onInterceptTouchEvent.
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent e) {
                View child = RecyclerItemClickListener.this.recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null)
                    onItemLongClick(child, RecyclerItemClickListener.this.recyclerView.getChildAdapterPosition(child));
            }
        });
    }

    protected abstract void onItemClick(View view, int position);

    protected abstract void onItemLongClick(View view, int position);

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        // With no row under the finger the detector is not fed, so gestures over empty space are
        // never tracked.
        if (child != null && gestureDetector.onTouchEvent(e)) {
            onItemClick(child, view.getChildAdapterPosition(child));
            return false;
        }
        return false;
    }

    /**
     * Left empty, since events are never intercepted and RecyclerView therefore does not route
     * them here.
     */
    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
