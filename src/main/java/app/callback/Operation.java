package app.callback;

/**
 * Another name of promise.Promise, which extends this interface.
 */
public interface Operation<T> extends promise.BasePromise<T> {
}
