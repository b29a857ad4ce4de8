package callback;

/**
 * Receives the result of an operation once it completes.
 */
@FunctionalInterface
public interface CompletionCallback<T> {
    void onComplete(T result);
}
