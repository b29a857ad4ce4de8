package app.callbacks;

/**
 * Another name of promise.Promise, which extends this interface.
 */
public interface AsyncResult<T> extends promise.BasePromise<T> {
}
