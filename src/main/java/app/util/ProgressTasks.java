package app.util;

import androidx.fragment.app.FragmentActivity;

import promise.Promise;
import tasks.Executor;
import tasks.Task;

/**
 * Runs a task on an executor while a waiting stage (dialog, message, delay) is shown. Without a
 * task only the waiting stage runs, over an already settled promise.
 */
public final class ProgressTasks {

    private ProgressTasks() {
    }

    public static Promise execute(FragmentActivity activity, Executor executor, Task task, Triplet waitingStage, Object... args) {
        Promise promise = task == null ? ResultPromise.newSuccessPromise(null) : TaskPromise.runTaskOn(task, executor, args);
        return PromiseWaiter.waitForPromise(activity, promise, waitingStage);
    }
}
