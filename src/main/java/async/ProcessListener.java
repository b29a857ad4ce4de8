/*
 * Listener for a process task's lifecycle, where only onProcessFinished must be implemented and
 * the enqueue, start and state-change callbacks do nothing by default.
 */
package async;

public interface ProcessListener {
    default void onProcessEnqueued(tasks.ProcessTask promise, String processName) {
    }

    void onProcessFinished(tasks.ProcessTask promise, String processName);

    default void onProcessStarted(tasks.ProcessTask promise, String processName) {
    }

    default void onProcessStateChanged(tasks.ProcessTask promise, String processName, int state) {
    }
}
