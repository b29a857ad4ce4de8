package app.callback;

/**
 * Receives the one outcome of an operation (a choice, a result, a picked value).
 */
@FunctionalInterface
public interface Callback2<T> extends com.quasatro.core.interfaces.Callback<T> {
    @Override
    void onComplete(T result);
}
