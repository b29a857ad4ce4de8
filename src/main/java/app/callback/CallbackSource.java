/*
 * Declares a single subscribe hook that registers a ResultCallback with its source.
 */
package app.callback;

public interface CallbackSource {
    public void subscribe(ResultCallback callback);
}
