package tasks;

/**
 * Another name of promise.Promise, which extends this interface.
 */
public interface AsyncPromise<T> extends promise.BasePromise<T> {
}
