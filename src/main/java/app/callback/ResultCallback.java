/*
 * Callback with three hooks: a Disposable on subscription, a Throwable error, or an untyped Object
 * result.
 */
package app.callback;

import disposables.Disposable;

public interface ResultCallback {
    public void onSubscribe(Disposable disposable);
    public void onError(Throwable e);
    public void onSuccess(Object result);
}
