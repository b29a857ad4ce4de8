package app.callbacks;

/**
 * Another name of promise.Promise, which extends this interface.
 */
public interface PromiseState<T> extends promise.BasePromise<T> {
}
