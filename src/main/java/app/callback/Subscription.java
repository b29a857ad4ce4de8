package app.callback;

/**
 * Another name of promise.Promise, which extends this interface.
 */
public interface Subscription<T> extends promise.BasePromise<T> {
}
