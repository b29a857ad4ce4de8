package async;

import tasks.Task;

/**
 * A promise settled from outside: by complete or resolve, fail or reject, cancel, or by following
 * another promise.
 */
public class Deferred<T> extends Task<T> {

    @Override
    protected void start(TaskContext context) {
    }

    /**
     * Settles this the way the source settles: with its value, its error or its cancellation.
     */
    public Deferred<T> follow(promise.Promise<T> source) {
        if (source == null)
            return this;
        source.onSuccess(this::complete);
        source.onError(this::fail);
        source.onCancelled(aborted -> cancel());
        return this;
    }
}
