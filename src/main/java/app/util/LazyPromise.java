/*
 * Defers creating a task until the promise is first used, queuing listeners in the meantime. Each
 * state query and listener registration calls resolve, which calls the factory while no task
 * exists. Once the factory yields a task, resolve replays the queued listeners through the public
 * on* methods and clears the queues. While the factory returns null or throws, resolve returns
 * null: the on* methods catch the resulting NullPointerException and queue the listener, and the
 * queries report false. Completion listeners get a PromiseResult built from the task's result,
 * failure or error, and state.
 */
package app.util;

import promise.Promise;

import tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class LazyPromise implements Promise {

    /**
     * Null until the factory yields a task; once set, resolve never calls the factory again.
     */
    Task task;

    /**
     * Listeners added while no task exists, one queue per registration kind, replayed in the order
     * success, failure, finally, completion.
     */
    List pendingSuccess = new ArrayList();
    List pendingFailure = new ArrayList();
    List pendingFinally = new ArrayList();
    List pendingMapped = new ArrayList();

    final Callable factory;

    public LazyPromise(Callable factory) {
        if (factory == null)
            throw new IllegalArgumentException("Given promise can't not be NULL");
        this.factory = factory;
    }

    /**
     * A non-null failure wins over the error, so a task carrying both reports its failure.
     */
    private static void dispatch(PromiseCallback callback, Task arg) {
        if (callback != null) {
            callback.onPromise(new PromiseResult(arg.getResult(), (arg.getFailure() != null) ? arg.getFailure() : arg.getError(), arg.getState()));
        }
    }

    // Creates the task on first use and registers the callbacks queued before it existed.
    Task resolve() {
        try {
            if (task == null) {
                // The factory is called again on every later resolve for as long as it returns
                // null or throws.
                task = (Task) factory.call();
                if (task == null)
                    return null;

                // Replay goes through onSuccess and its siblings, which call resolve again; task
                // is already set by then, so they register on it instead of queuing again.
                if (!pendingSuccess.isEmpty()) {
                    for (Object next : pendingSuccess)
                        onSuccess((Promise.PromiseCallback) next);
                }

                if (!pendingFailure.isEmpty()) {
                    for (Object next : pendingFailure)
                        onError((Promise.PromiseCallback) next);
                }

                if (!pendingFinally.isEmpty()) {
                    for (Object next : pendingFinally)
                        onFinally((Promise.PromiseCallback) next);
                }

                if (!pendingMapped.isEmpty()) {
                    for (Object next : pendingMapped)
                        onComplete((Promise.PromiseCallback) next);
                }
                // A factory that throws skips all of this, so queued listeners wait for the next
                // attempt.
                pendingSuccess.clear();
                pendingFailure.clear();
                pendingFinally.clear();
                pendingMapped.clear();
                return task;
            }
            return task;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean cancel() {
        // Cancel and the state queries also force the task into existence.
        return resolve() != null && task.cancel();
    }

    /**
     * Creates the task ahead of any listener or query.
     */
    public void prefetch() {
        resolve();
    }

    @Override
    public boolean isCanceled() {
        return resolve() != null && task.isCanceled();
    }

    @Override
    public boolean removeCallback(PromiseCallback command) {
        // Non-short-circuit | removes the command from every pending queue, not just the first
        // that holds it, and from the task once it exists.
        return pendingSuccess.remove(command) | pendingFailure.remove(command)
                | pendingMapped.remove(command) | pendingFinally.remove(command)
                | (task != null && task.removeCallback(command));
    }

    @Override
    public boolean isCompleted() {
        return resolve() != null && task.isCompleted();
    }

    @Override
    public Promise onFinally(final PromiseCallback finallyListener) {
        // A null from resolve makes this call throw NullPointerException, which is read as no task
        // yet; a NullPointerException raised inside the registration itself also queues the
        // listener.
        try {
            resolve().addFinallyCallback(finallyListener);
        } catch (NullPointerException e) {
            pendingFinally.add(finallyListener);
        }
        return this;
    }

    @Override
    public Promise onError(final PromiseCallback failureListener) {
        try {
            resolve().addFailureCallback(failureListener);
        } catch (NullPointerException e) {
            pendingFailure.add(failureListener);
        }
        return this;
    }

    @Override
    public Promise onComplete(final PromiseCallback mappedListener) {
        try {
            // The task gets a wrapper rather than mappedListener, and dispatch turns the finished
            // task into a PromiseResult for it.
            resolve().addDoneCallback(new Task.PromiseCallback<Task>() {
                @Override
                public void onPromise(Task arg) {
                    dispatch(mappedListener, arg);
                }
            });
        } catch (NullPointerException e) {
            pendingMapped.add(mappedListener);
        }
        return this;
    }

    @Override
    public Promise onSuccess(final PromiseCallback successListener) {
        try {
            resolve().addSuccessCallback(successListener);
        } catch (NullPointerException e) {
            pendingSuccess.add(successListener);
        }
        return this;
    }
}
