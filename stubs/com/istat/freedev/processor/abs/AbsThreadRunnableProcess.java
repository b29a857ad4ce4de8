package com.istat.freedev.processor.abs;

import com.istat.freedev.processor.Process;

/**
 * Stands in for the freedev processor library's AbsThreadRunnableProcess: runs {@link #run} on its own
 * thread; the value returned is the success result, an exception thrown is the failure.
 */
public abstract class AbsThreadRunnableProcess<Result, Error extends Throwable> extends Process<Result, Error> {
    private Thread thread;

    @Override
    protected void onExecute(final ExecutionVariables executionVariables) throws Exception {
        thread = new Thread(() -> {
            try {
                Result result = run(executionVariables);
                if (!isCanceled()) notifySucceed(result);
            } catch (Exception e) {
                if (!isCanceled()) notifyFailed(e);
            }
        });
        thread.start();
    }

    @Override
    protected void onCancel() {
        if (thread != null) thread.interrupt();
    }

    protected abstract Result run(ExecutionVariables executionVariables) throws Exception;
}
