/*
 * Forwards every Promise call to an inner promise and returns the wrapper itself, so chained calls
 * keep going through it.
 */
package com.android.quasatro.core.utils;

import com.android.quasatro.core.interfaces.Promise;

public class PromiseWrapper<Result> implements Promise<Result> {
    Promise<Result> promise;

    public PromiseWrapper(Promise<Result> promise) {
        // Null is rejected up front so every forwarded call can use the inner promise directly.
        if (promise == null)
            throw new IllegalArgumentException("Given promise can't not be NULL");
        this.promise = promise;
    }

    @Override
    public <T extends Promise<Result>> T then(PromiseCallback<Result> resultPromiseCallback) {
        this.promise.then(resultPromiseCallback);
        // Returns this wrapper rather than the inner promise, so the next chained call is
        // forwarded again.
        return (T) this;
    }

    @Override
    public <T extends Promise<Result>> T failure(PromiseCallback<Throwable> throwablePromiseCallback) {
        this.promise.failure(throwablePromiseCallback);
        return (T) this;
    }

    @Override
    public <T extends Promise<Result>> T abortion(PromiseCallback<Void> voidPromiseCallback) {
        this.promise.abortion(voidPromiseCallback);
        return (T) this;
    }

    @Override
    public <T extends Promise<Result>> T finish(final PromiseCallback<Output<Result>> promiseCallback) {
        // An adapter callback is always registered on the inner promise, and a null caller
        // callback is only skipped when the output arrives.
        this.promise.finish(new PromiseCallback<Output<Result>>() {
            @Override
            public void onPromise(Output<Result> output) {
                if (promiseCallback != null)
                    promiseCallback.onPromise(output);
            }
        });
        return (T) this;
    }

    @Override
    public boolean cancel() {
        // Returns the inner promise's own answer on whether it was cancelled.
        return this.promise != null && this.promise.cancel();
    }

    @Override
    public boolean compromise(int... codes) {
        return this.promise != null && this.promise.compromise(codes);
    }
}
