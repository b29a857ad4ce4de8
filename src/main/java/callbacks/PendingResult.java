package callbacks;

/**
 * Another name of promise.Promise, which extends this interface.
 */
public interface PendingResult<T> extends promise.BasePromise<T> {
}
