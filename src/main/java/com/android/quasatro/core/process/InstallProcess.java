/*
 * Installs a QPackage from variable 0 through the QcmMaker package manager, on a thread started by
 * onExecute. It then reports the URI of the installed package, found by its summary id. The state
 * checks read the thread: running while it is alive, completed once it has ended, and paused when
 * its interrupt flag is set.
 */
package com.android.quasatro.core.process;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

public class InstallProcess extends AbsProcess<String,Exception> {

    /**
     * Stays null until onExecute runs, so all three state checks return false before then.
     */
    Thread thread;

    @Override
    protected void onExecute(ExecutionVariables executionVariables) {
        thread = createThread(executionVariables);
        thread.start();
    }

    private Thread createThread(final ExecutionVariables executionVariables){
        return new Thread(){
            @Override
            public void run() {
                QPackage qp = executionVariables.getVariable(0);
                try {
                    QcmMaker.qpm().install(qp);
                    notifySucceed(QcmMaker.qpm().getUri(qp.getSummary().getId()));
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailed(e);
                }
            }
        };
    }

    @Override
    public boolean isRunning() {
        return thread!=null && thread.isAlive();
    }

    @Override
    public boolean isCompleted() {
        return thread!=null && !thread.isAlive();
    }

    @Override
    public boolean isPaused() {
        return thread!=null && thread.isInterrupted();
    }
}
