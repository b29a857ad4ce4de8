package tasks;

/**
 * Another name of promise.Promise, which extends this interface.
 */
public interface TaskHandle<T> extends promise.BasePromise<T> {
}
