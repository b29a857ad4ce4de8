package tasks;

/**
 * A task whose work goes in process(TaskContext) and which settles itself through complete, fail
 * or finishWith.
 */
public abstract class ProcessTask<T> extends Task<T> {

    @Override
    protected abstract void process(TaskContext context) throws Exception;
}
