/*
 * Pager whose paging can be switched off: while swipeOnTouchModeEnable is false, it declines touch
 * interception, touch events and key down and up, returning false so those events pass on to other
 * handlers. While it is true, each override defers to the standard pager.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * A pager that can be swipe (on touch mode) or not.
 */
public class ViewPager extends androidx.viewpager.widget.ViewPager {
    /**
     * Defaults to true. Because && short-circuits, the superclass handlers are not called at all
     * while this is false, so neither swipes nor paging keys move the pager.
     */
    boolean swipeOnTouchModeEnable = true;
    public ViewPager(Context context, AttributeSet attributeSet){
        super(context, attributeSet);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.swipeOnTouchModeEnable && super.onInterceptTouchEvent(ev);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return this.swipeOnTouchModeEnable && super.onKeyDown(keyCode, event);
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return this.swipeOnTouchModeEnable && super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return this.swipeOnTouchModeEnable && super.onTouchEvent(ev);
    }


    public void setSwipeOnTouchModeEnable(boolean enable){
        this.swipeOnTouchModeEnable = enable;
    }
}
