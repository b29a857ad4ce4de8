/*
 * Supplies a Trick subclass whose lifecycle, activity-result, reset and trigger callbacks all do
 * nothing, so it adds no behaviour beyond what the Trick base class does.
 */
package com.android.qmaker.core.uis.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.quasatro.core.uis.Tricks.Trick;

public class RawResourceTrick extends Trick {

    @Override
    protected void onActivityDestroyed(Activity activity) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {
    }

    @Override
    protected void onActivityResumed(Activity activity) {
    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    protected void onActivityStarted(Activity activity) {
    }

    @Override
    protected void onActivityStopped(Activity activity) {
    }


    @Override
    public void onReset() {

    }

    /**
     * The data parameter is the com.quasatro Bundle type, not the android.os.Bundle taken by
     * onActivitySaveInstanceState.
     */
    @Override
    protected void onTriggered(Activity activity, View view, com.quasatro.core.utils.Bundle data) {

    }

}
