package common;

import app.util.DelegatingPromise;

/**
 * The outcome of a task that is already running, seen as a promise.
 */
public class PromiseFuture<T> extends DelegatingPromise {
    public PromiseFuture(promise.Promise<T> source) {
        super(source);
    }

    /**
     * The callback is given the value the task succeeded with, as the callers of the task's
     * promise read it (a DelegatingPromise hands its own then the outcome).
     */
    @Override
    public promise.Promise then(promise.Promise.PromiseCallback callback) {
        return onSuccess(callback);
    }
}
