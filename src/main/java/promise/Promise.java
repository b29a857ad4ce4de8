package promise;

/**
 * Listener view of an asynchronous outcome (see BasePromise). The code also names this type
 * PendingResult, Operation, PromiseState, AsyncPromise, PromiseTask, TaskHandle, Subscription and
 * AsyncResult; each of those is a
 * super-interface here, so every promise can be used under any of the names.
 */
public interface Promise<T> extends BasePromise<T>, callbacks.PendingResult<T>, app.callback.Operation<T>,
        app.callbacks.PromiseState<T>, tasks.AsyncPromise<T>, tasks.PromiseTask<T>, tasks.TaskHandle<T>,
        app.callback.Subscription<T>, app.callbacks.AsyncResult<T> {
}
