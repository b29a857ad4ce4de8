/*
 * Adapts a Process to the Promise interface by handing each callback registration to the process
 * and returning this adapter for chaining. finish turns the finished process into an Output that
 * carries its result, its error or exception, and its state.
 */
package com.android.quasatro.core.utils;

import com.android.quasatro.core.interfaces.Promise;
import com.istat.freedev.processor.Process;

public class ProcessPromise<Result> implements Promise<Result> {
    Process<Result, ? extends Throwable> process;

    public ProcessPromise(Process<Result, ? extends Throwable> process) {
        // Rejecting null here means later method calls can use the process without their own
        // check.
        if (process == null)
            throw new IllegalArgumentException("Given promise can't not be NULL");
        this.process = process;
    }

    @Override
    public <T extends Promise<Result>> T then(PromiseCallback<Result> resultPromiseCallback) {
        // The callback goes straight to the process, so the process decides when, and whether, it
        // is called.
        this.process.then(resultPromiseCallback);
        return (T) this;
    }

    @Override
    public <T extends Promise<Result>> T failure(PromiseCallback<Throwable> throwablePromiseCallback) {
        this.process.failure(throwablePromiseCallback);
        return (T) this;
    }

    @Override
    public <T extends Promise<Result>> T abortion(PromiseCallback<Void> voidPromiseCallback) {
        this.process.abortion(voidPromiseCallback);
        return (T) this;
    }

    @Override
    public <T extends Promise<Result>> T finish(final PromiseCallback<Output<Result>> outputPromiseCallback) {
        // An adapter callback is needed because the process reports itself, while callers expect
        // an Output.
        this.process.finish(new Process.PromiseCallback<Process>() {
            @Override
            public void onPromise(Process process) {
                if (outputPromiseCallback != null)
                    outputPromiseCallback.onPromise(new Output(process.getResult(), process.getError() != null ? process.getError() : process.getException(), process.getState()));
            }
        });
        return (T) this;
    }

    @Override
    public boolean cancel() {
        // Reports whatever the process returns from its own cancel.
        return this.process != null && this.process.cancel();
    }

    @Override
    public boolean compromise(int... codes) {
        return this.process != null && this.process.compromise(codes);
    }
}
