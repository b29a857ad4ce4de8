/*
 * Holds one share request (package, validation flag, promise and listener) and, when run, starts a
 * ShareThread for it.
 */
package com.solrozo.qcm.utils;

import app.callbacks.LoadListener;

import android.os.Handler;

import com.quasatro.core.io.QPackage;

import app.util.DefaultPromise;

class ShareTask implements Runnable {
    final QPackage qp;
    final boolean validate;
    final DefaultPromise promise;
    final LoadListener listener;

    ShareTask(QPackage qp, boolean validate, DefaultPromise promise, LoadListener listener) {
        this.qp = qp;
        this.validate = validate;
        this.promise = promise;
        this.listener = listener;
    }


    @Override
    public void run() {
        // The no-argument Handler binds to the calling thread's Looper, so the listener callbacks
        // come back to whichever thread ran this task.
        final Handler handler = new Handler();
        new ShareThread(this, handler).start();
    }

}
