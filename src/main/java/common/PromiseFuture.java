package common;

import app.util.DelegatingPromise;

/**
 * The outcome of a task that is already running, seen as a promise.
 */
public class PromiseFuture<T> extends DelegatingPromise {
    public PromiseFuture(promise.Promise<T> source) {
        super(source);
    }
}
