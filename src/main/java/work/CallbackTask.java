package work;

import tasks.Task;

/**
 * A task whose work goes in onRun and which settles itself through complete or fail, possibly
 * later from a callback.
 */
public abstract class CallbackTask<T> extends Task<T> {

    @Override
    protected abstract void onRun(TaskContext context) throws Exception;
}
