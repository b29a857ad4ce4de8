package tasks;

/**
 * Another name of promise.Promise, which extends this interface.
 */
public interface PromiseTask<T> extends promise.BasePromise<T> {
}
