package app.callbacks;

/**
 * Receives a yes/no outcome.
 */
@FunctionalInterface
public interface BooleanCallback<T> {
    void onComplete(T result);
}
