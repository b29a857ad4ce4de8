/*
 * Waits for the exercise drawer to close, runs a callback, then unregisters itself. The callback
 * runs early once the slide offset falls below a quarter of the first offset seen, or else when
 * the drawer reports it has closed.
 */
package com.solrozo.qcm.engines;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.android.qmaker.exercise.activities.ExerciseActivity;

class DrawerCloseListener implements DrawerLayout.DrawerListener {

    private final Runnable callback;
    private final ExerciseActivity activity;
    /**
     * This is set only on the early slide path, so that a later `onDrawerClosed` does not run the
     * callback a second time.
     */
    private boolean fired;
    /**
     * A boxed `Float` so that null can mean no slide event has arrived yet.
     */
    private Float initialWidth;

    DrawerCloseListener(ActivityRunCallback activityRunCallback, Runnable callback, ExerciseActivity activity) {
        this.callback = callback;
        this.activity = activity;
        this.fired = false;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        if (!fired) {
            callback.run();
            activity.removeDrawerListener(this);
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        if (initialWidth == null) {
            initialWidth = slideOffset;
        }
        // Run early once the drawer is below a quarter of its first offset
        if (slideOffset < (initialWidth / 4)) {
            fired = true;
            callback.run();
            activity.removeDrawerListener(this);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }
}
