package tasks;

/**
 * A task that sends a survey push; the work goes in process(TaskContext).
 */
public abstract class PostPushTask<T> extends ProcessTask<T> {
}
