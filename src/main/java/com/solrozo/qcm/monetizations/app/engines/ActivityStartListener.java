/*
 * Lifecycle listener that resolves a shared promise with the first activity to start, then clears
 * pending handler work and unregisters itself so later starts are ignored.
 */
package com.solrozo.qcm.monetizations.app.engines;

import app.callbacks.ActivityLifecycleListener;

import app.util.DefaultPromise;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;

class ActivityStartListener implements ActivityLifecycleListener {

    final DefaultPromise promise ;

    final Handler handler ;

    final Application application ;

    ActivityStartListener(DefaultPromise promise, Handler handler, Application application) {
        this.promise = promise;
        this.handler = handler;
        this.application = application;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The promise may already be settled by another path, so it is resolved only if still
        // open.
        if(!promise.isSettled()){
            promise.resolve(activity);
        }
        handler.removeCallbacksAndMessages(null);
        application.unregisterActivityLifecycleCallbacks(this);
    }
}
