/*
 * Cancels the ActivityTaskScheduler work tied to a callback before running the wrapped action, so
 * the scheduled callback does not fire after the action has run.
 */
package com.solrozo.qcm.monetizations.app.engines;

import app.events2.ActivityTaskScheduler;

class ReleaseRunnable implements Runnable {

    final ActivityTaskScheduler.ActivityCallback callback ;

    final Runnable action ;

    ReleaseRunnable(ActivityTaskScheduler.ActivityCallback callback, Runnable action){
        this.action = action ;
        this.callback = callback ;
    }

    @Override
    public void run() {
        ActivityTaskScheduler.cancelByCallback(callback);
        action.run();
    }


}
