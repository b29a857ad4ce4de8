package com.android.quasatro.core.process;

/**
 * A process whose work runs on the thread it creates; the thread reports through notifySucceed,
 * notifyError or notifyFailed.
 */
public abstract class AbsThreadProcess<Result, Error extends Throwable> extends AbsProcess<Result, Error> {
    Thread thread;

    protected abstract Thread onCreateThread(ExecutionVariables executionVariables);

    @Override
    protected void onExecute(ExecutionVariables executionVariables) throws Exception {
        thread = onCreateThread(executionVariables);
        if (thread != null)
            thread.start();
    }

    @Override
    protected void onCancel() {
        if (thread != null)
            thread.interrupt();
    }

    public Thread getThread() {
        return thread;
    }
}
