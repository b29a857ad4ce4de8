package background;

import java.util.concurrent.Callable;

import tasks.Task;

/**
 * A task whose work returns its result: the value returned by the hook resolves the task, unless
 * the hook already settled it. A subclass overrides one of the hooks.
 */
public abstract class BackgroundTask<T> extends Task<T> {

    public static <V> BackgroundTask<V> fromCallable(Callable<V> callable) {
        return new BackgroundTask<V>() {
            @Override
            protected V compute(TaskContext context) throws Exception {
                return callable.call();
            }
        };
    }

    @Override
    protected final void start(TaskContext context) throws Exception {
        T value = compute(context);
        if (!isCompleted())
            resolve(value);
    }

    protected T compute(TaskContext context) throws Exception {
        return doInBackground(context);
    }

    protected T doInBackground(TaskContext context) throws Exception {
        return execute(context);
    }

    protected T execute(TaskContext context) throws Exception {
        return onExecute(context);
    }

    protected T onExecute(TaskContext context) throws Exception {
        return perform(context);
    }

    protected T perform(TaskContext context) throws Exception {
        return runInBackground(context);
    }

    protected T runInBackground(TaskContext context) throws Exception {
        return run(context);
    }

    protected T run(TaskContext context) throws Exception {
        return compute(context);
    }
}
