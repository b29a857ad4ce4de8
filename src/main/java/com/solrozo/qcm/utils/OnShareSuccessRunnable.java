/*
 * Posted to the handler after a share succeeds; gives the shared package to the task's listener,
 * then reports a successful finish.
 */
package com.solrozo.qcm.utils;

class OnShareSuccessRunnable implements Runnable {
    final ShareThread thread;

    OnShareSuccessRunnable(ShareThread thread) {
        this.thread = thread;
    }


    @Override
    public void run() {
        if (thread.task.listener == null)
            return;
        thread.task.listener.onSuccess(thread.task.qp);
        thread.task.listener.onFinished(true);
    }


}
