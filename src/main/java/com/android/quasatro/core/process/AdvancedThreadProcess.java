/*
 * Thread-based process that wraps the subclass's run method in a worker thread. Any Exception
 * thrown by run is cast to the process's Error type and passed to notifyFailed, so subclasses can
 * throw instead of reporting failure themselves.
 */
package com.android.quasatro.core.process;

public abstract class AdvancedThreadProcess<Result,Error extends Throwable> extends AbsThreadProcess<Result,Error> {

    @Override
    protected Thread onCreateThread(final ExecutionVariables executionVariables) {

        return new Thread(){
            @Override
            public void run() {
                try {
                    AdvancedThreadProcess.this.run(executionVariables);
                } catch (Exception e) {
                    notifyFailed((Error)e);
                }
            }
        };
    }

    /**
     * Runs on the worker thread and should report its result through notifySucceed; throwing is
     * the failure path.
     */
    protected abstract void run(ExecutionVariables variables) throws Exception;
}
