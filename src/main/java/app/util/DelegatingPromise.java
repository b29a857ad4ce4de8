/*
 * Forwards each promise operation to one wrapped promise and returns itself from the listener
 * methods, so chained calls stay on the wrapper. Completion listeners reach the delegate inside a
 * wrapper that skips a null listener, and then is built on onComplete, passing only successful
 * results on to its callback.
 */
package app.util;

import promise.Promise;

public class DelegatingPromise implements Promise {

    Promise delegate;

    public DelegatingPromise(Promise delegate) {
        if (delegate == null)
            throw new IllegalArgumentException("Given promise can't not be NULL");
        this.delegate = delegate;
    }

    @Override
    public boolean cancel() {
        // The state queries report false if the delegate field has become null, while the listener
        // methods below dereference it directly.
        return delegate != null && delegate.cancel();
    }

    @Override
    public boolean isCanceled() {
        return delegate != null && delegate.isCanceled();
    }

    @Override
    public boolean removeCallback(PromiseCallback command) {
        return delegate != null && delegate.removeCallback(command);
    }

    @Override
    public boolean isCompleted() {
        return delegate != null && delegate.isCompleted();
    }

    @Override
    public Promise onFinally(PromiseCallback finallyListener) {
        delegate.onFinally(finallyListener);
        return this;
    }

    @Override
    public Promise onError(PromiseCallback failureListener) {
        delegate.onError(failureListener);
        return this;
    }

    @Override
    public Promise onComplete(final PromiseCallback mappedListener) {
        // A null mappedListener is still registered, through a wrapper that does nothing when the
        // result arrives.
        delegate.onComplete(new PromiseCallback<PromiseResult>() {
            @Override
            public void onPromise(PromiseResult result) {
                if (mappedListener != null)
                    mappedListener.onPromise(result);
            }
        });
        return this;
    }

    /**
     * Once the delegate has succeeded, the callback is given its outcome (or, when it declares
     * another type, the value that fits it).
     */
    @Override
    public Promise then(final PromiseCallback callback) {
        // Results that are not successes never reach the callback, and the promise returned is
        // this wrapper rather than one carrying the callback's outcome.
        return onComplete(result -> {
            if (callback != null && ((PromiseResult) result).isSuccess())
                callback.onPromise(promise.BasePromise.fit(callback, result, ((PromiseResult) result).getValue()));
        });
    }

    @Override
    public Promise onSuccess(PromiseCallback successListener) {
        delegate.onSuccess(successListener);
        return this;
    }
}
