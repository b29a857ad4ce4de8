/*
 * Switch view that, on a touch down, claims the whole gesture from its children when the finger
 * lands on the half opposite its current state, and otherwise leaves interception to
 * DualOptionView.
 */
package com.solrozo.qcm.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.widget.DualOptionView;

public class SlidingSwitch extends DualOptionView {

    public SlidingSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {

            if (getState()){
                // With width 200 and state true, a press at x 150 passes 150 > 100 and is
                // intercepted; with state false the same press is not.
                if (ev.getX() > (getWidth() / 2))
                    return true;
            } else {
                if (ev.getX() <(getWidth() / 2))
                    return true;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
