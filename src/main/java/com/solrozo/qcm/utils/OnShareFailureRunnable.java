/*
 * Posted to the handler when a validated share fails the package check; reports the validation
 * exception to the task's listener, then an unsuccessful finish.
 */
package com.solrozo.qcm.utils;

import app.util.QcmValidator;

class OnShareFailureRunnable implements Runnable {
    final ShareThread thread;
    final QcmValidator.ValidationException exception;

    OnShareFailureRunnable(ShareThread thread, QcmValidator.ValidationException exception) {
        this.thread = thread;
        this.exception = exception;
    }


    @Override
    public void run() {
        if (thread.task.listener == null)
            return;
        thread.task.listener.onError(exception);
        thread.task.listener.onFinished(false);
    }
}
