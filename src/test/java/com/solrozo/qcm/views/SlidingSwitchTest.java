/*
 * Drives a SlidingSwitch with synthetic taps and records which SlideListener callbacks fire.
 * laidOut() gives the view a fixed 200 by 40 pixel frame so that every tap falls on a known half,
 * and tap() sends a down and an up at the same point 10 ms apart. A tap on the half the switch is
 * not on moves it there and fires one slide callback, and a state listener hears the change that a
 * tap causes.
 */
package com.solrozo.qcm.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import widget.SlideListener;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlidingSwitchTest {

    static SlidingSwitch laidOut() {
        SlidingSwitch view = new SlidingSwitch(RuntimeEnvironment.getApplication(), null);
        // Measured and laid out exactly, so the two halves split at x = 100 and y = 20 is the
        // vertical middle.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 40);
        return view;
    }

    static void tap(SlidingSwitch view, float x) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the same point, making a tap without movement; both events are
        // dispatched directly to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 20, 0));
    }

    @Test
    public void aTapOnTheOtherHalfSlidesThereOnce() {
        SlidingSwitch view = laidOut();
        List<String> heard = new ArrayList<>();
        // Only the slide callbacks are overridden here; the other callbacks keep SlideListener's
        // own bodies.
        view.setSlideListener(new SlideListener() {
            @Override
            public void onSlideLeft() {
                heard.add("left");
            }

            @Override
            public void onSlideRight() {
                heard.add("right");
            }
        });

        // x = 150 lies in the right half, so the switch turns on and reports one slide right.
        tap(view, 150);
        assertTrue(view.getState());
        // The switch is already on, so a second tap on the right half at 160 must fire nothing,
        // which the final list checks.
        tap(view, 160);
        // x = 30 lies in the left half, so the switch turns off with one slide left.
        tap(view, 30);
        assertFalse(view.getState());
        assertEquals(List.of("right", "left"), heard);
    }

    @Test
    public void aStateListenerHearsOnAndOff() {
        SlidingSwitch view = laidOut();
        List<String> heard = new ArrayList<>();
        view.setSlideListener(new SlideListener() {
            @Override
            public void onStateOff() {
                heard.add("off");
            }

            @Override
            public void onStateOn() {
                heard.add("on");
            }
        });
        // Setting the state in code fires no callback: only the tap at x = 10 is heard, as "off".
        view.setState(true);
        tap(view, 10);
        assertEquals(List.of("off"), heard);
    }
}
