package com.solrozo.qcm.monetizations.app.engines;

import promise.Promise;

import app.util.DefaultPromise;

import android.app.Activity;
import android.os.Handler;

import com.solrozo.qcm.engines.QcmMaker;

/**
 * Promise that settles at once with the current foreground activity when one exists.
 */
class ActivityAwaiter extends DefaultPromise {

    boolean shown = false ;

    final Handler handler ;

    ActivityAwaiter(Handler handler) {
        this.handler = handler ;
    }

    @Override
    public boolean isSettled() {
        // A delivery made directly in onSettled also counts as settled.
        return shown || super.isSettled() ;
    }

    @Override
    public Promise onSettled(Promise.PromiseCallback promiseCallback) {
        Activity activity = QcmMaker.getInstance().getForegroundActivity() ;
        // With a foreground activity, the promise resolves with it (callbacks already waiting
        // get it too), the callback runs synchronously and pending handler callbacks are
        // dropped. Without one, it waits normally.
        if(promiseCallback != null && activity != null){
            resolve(activity) ;
            shown = true ;
            handler.removeCallbacksAndMessages(null);
            promiseCallback.onPromise(new Promise.PromiseResult(activity, null, 0x7));
            return this ;
        }

        return super.onSettled(promiseCallback);
    }
}
