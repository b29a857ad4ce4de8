/*
 * Wraps an outcome that is already known, either a result or an error, as a Promise. Each callback
 * runs synchronously inside the call that registers it. The methods return this object, so calls
 * can be chained in any order.
 */
package com.android.quasatro.core.utils;

import com.android.quasatro.core.interfaces.Promise;

public class ObjectWrapperPromise<Result> implements Promise<Result> {
    Result result;
    Throwable error;

    public ObjectWrapperPromise(Result result) {
        this.result = result;
    }

    public ObjectWrapperPromise(Throwable error) {
        this.error = error;
    }

    @Override
    public <T extends Promise<Result>> T then(PromiseCallback<Result> resultPromiseCallback) {
        // A null result never reaches this callback, so a promise wrapping null behaves like one
        // that has no result.
        if(result != null && resultPromiseCallback != null)
            resultPromiseCallback.onPromise(result);
        // Unchecked cast; if the caller's target type does not match this class, a
        // ClassCastException is raised at the assignment.
        return (T) this;
    }

    @Override
    public <T extends Promise<Result>> T failure(PromiseCallback<Throwable> throwablePromiseCallback) {
        if(error != null && throwablePromiseCallback != null)
            throwablePromiseCallback.onPromise(error);
        return (T) this;
    }

    @Override
    public <T extends Promise<Result>> T abortion(PromiseCallback<Void> voidPromiseCallback) {
        if(voidPromiseCallback != null)
            voidPromiseCallback.onPromise(null);
        return (T) this;
    }

    @Override
    public <T extends Promise<Result>> T finish(PromiseCallback<Output<Result>> outputPromiseCallback) {
        // state code: 255 when a result is present, 127 otherwise
        if(outputPromiseCallback != null)
            outputPromiseCallback.onPromise(new Output<Result>(result, error, result != null ? 255 : 127));
        return (T) this;
    }

    @Override
    public boolean cancel() {
        // The outcome is fixed at construction, so there is nothing to cancel and false is
        // returned.
        return false;
    }

    @Override
    public boolean compromise(int... codes) {
        return false;
    }
}
