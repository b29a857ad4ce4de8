/*
 * Run as a thread, this shares one task's package and posts the chosen outcome runnable to the
 * given handler. On success it resolves the task's promise with the package.
 */
package com.solrozo.qcm.utils;

import app.util.QcmValidator;

import android.os.Handler;

class ShareThread extends Thread {
    final ShareTask task;
    final Handler handler;

    ShareThread(ShareTask task, Handler handler) {
        this.task = task;
        this.handler = handler;
    }


    @Override
    public void run() {
        Runnable outcome;
        try {
            ShareUtils.sharePackage(task.qp, task.validate);
            task.promise.resolve(task.qp);
            outcome = new OnShareSuccessRunnable(this);
        } catch (final Exception e) {
            // When validation was requested, the package is checked again. A validation error then
            // rejects the promise with that error instead of the original exception. Without
            // validation, or when the check passes, the original exception is used.
            try {
                if (task.validate)
                    QcmValidator.checkPackage(task.qp);
                task.promise.reject(e);
                outcome = new OnShareErrorRunnable(this, e);

            } catch (QcmValidator.ValidationException e1) {
                e1.printStackTrace();
                task.promise.reject(e1);
                outcome = new OnShareFailureRunnable(this, e1);
            }
        }
        handler.post(outcome);
    }
}
