/*
 * Adapts a Task to the Promise interface and provides factories that submit a Task or Callable to
 * an Executor. When no executor is given, TaskManager's default is used. Each factory returns a
 * TaskPromise around the submitted task. Listener registrations go onto the task, and completion
 * listeners receive a PromiseResult assembled from the task's result, failure or error, and state.
 */
package app.util;

import promise.Promise;

import tasks.Executor;
import tasks.Task;
import tasks.TaskManager;

import background.BackgroundTask;

import java.util.concurrent.Callable;

public class TaskPromise implements Promise {

    final Task task;

    public TaskPromise(Task task) {
        if (task == null)
            throw new IllegalArgumentException("Given Process can't not be NULL");
        this.task = task;
    }

    public static TaskPromise runTask(Task task, Object... args) {
        // runTask and runTaskNow both submit to the default executor in the same way.
        return runTaskOn(task, null, args);
    }

    public static TaskPromise runCallableOn(Callable callable, Executor executor, Object... args) {
        if (executor == null)
            executor = TaskManager.getDefaultExecutor();
        // The Callable is wrapped in a BackgroundTask so it can be executed and observed like any
        // Task.
        BackgroundTask task = BackgroundTask.fromCallable(callable);
        // The task is submitted before the promise exists, so any listener is attached only after
        // submission.
        executor.execute(task, args);
        return new TaskPromise(task);
    }

    public static TaskPromise runCallable(Callable callable, Object... args) {
        return runCallableOn(callable, null, args);
    }

    public static TaskPromise runTaskOn(Task task, Executor executor, Object... args) {
        if (executor == null)
            executor = TaskManager.getDefaultExecutor();
        executor.execute(task, args);
        return new TaskPromise(task);
    }

    public static TaskPromise runTaskNamed(Task task, Executor executor, Object[] args, String name) throws Executor.ExecutorException {
        if (executor == null)
            executor = TaskManager.getDefaultExecutor();
        // The name is passed to executeNamed, whose ExecutorException propagates to the caller.
        executor.executeNamed(name, task, args);
        return new TaskPromise(task);
    }

    public static TaskPromise runTaskNow(Task task, Object... args) {
        return runTaskOn(task, null, args);
    }

    private static void notifyResult(PromiseCallback callback, Task arg) {
        if (callback != null)
            callback.onPromise(new PromiseResult(arg.getResult(), (arg.getFailure() != null) ? arg.getFailure() : arg.getError(), arg.getState()));
    }

    @Override
    public boolean cancel() {
        return task != null && task.cancel();
    }

    @Override
    public boolean isCanceled() {
        return task != null && task.isCanceled();
    }

    @Override
    public boolean removeCallback(PromiseCallback command) {
        return task != null && task.removeCallback(command);
    }

    @Override
    public boolean isCompleted() {
        return task != null && task.isCompleted();
    }

    @Override
    public Promise onFinally(PromiseCallback finallyListener) {
        task.addFinallyCallback(finallyListener);
        return this;
    }

    @Override
    public Promise onError(final PromiseCallback failureListener) {
        // The error listener is registered on the task's error channel through a wrapper that
        // ignores a null listener.
        task.addErrorCallback(new Task.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(Throwable error) {
                if (failureListener != null)
                    failureListener.onPromise(error);
            }
        });
        return this;
    }

    @Override
    public Promise onComplete(final PromiseCallback mappedListener) {
        // The completion callback receives the Task itself, and notifyResult turns it into a
        // PromiseResult.
        task.addDoneCallback(new Task.PromiseCallback<Task>() {
            @Override
            public void onPromise(Task arg) {
                notifyResult(mappedListener, arg);
            }
        });

        return this;
    }

    @Override
    public Promise onSuccess(PromiseCallback successListener) {
        task.addSuccessCallback(successListener);
        return this;
    }
}
