/*
 * Posted to the handler when sharing throws a non-validation error; reports the exception to the
 * task's listener, then an unsuccessful finish.
 */
package com.solrozo.qcm.utils;

class OnShareErrorRunnable implements Runnable{
    final ShareThread thread;
    final Exception exception;

    OnShareErrorRunnable(ShareThread thread, Exception exception) {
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
