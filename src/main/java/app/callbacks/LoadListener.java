package app.callbacks;

/**
 * Told how a load went: onSuccess with the value or onError with the cause, then onCompleted
 * (and onFinished) with whether it succeeded.
 */
public interface LoadListener<T> {
    default void onSuccess(T result) {
    }

    default void onError(Throwable error) {
    }

    default void onCompleted(boolean success) {
        onFinished(success);
    }

    default void onFinished(boolean success) {
    }
}
