package async;

/**
 * Only onProcessFinished must be implemented; the other callbacks default to doing nothing.
 */
public interface ProcessListener {
    default void onProcessEnqueued(promise.Promise promise, String processName) {
    }

    void onProcessFinished(promise.Promise promise, String processName);

    default void onProcessStarted(promise.Promise promise, String processName) {
    }

    default void onProcessStateChanged(promise.Promise promise, String processName, int state) {
    }
}
