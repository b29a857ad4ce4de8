package async;

/**
 * Only onProcessFinished must be implemented; the other callbacks default to doing nothing.
 */
public interface ProcessListener {
    default void onProcessEnqueued(task.Promise promise, String processName) {
    }

    void onProcessFinished(task.Promise promise, String processName);

    default void onProcessStarted(task.Promise promise, String processName) {
    }

    default void onProcessStateChanged(task.Promise promise, String processName, int state) {
    }
}
