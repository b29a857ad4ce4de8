package tasks;

/**
 * Base of the tasks that the code declares as "extends Promise": a Task whose work goes in one of
 * the void hooks run or execute.
 */
public abstract class Promise<T> extends Task<T> {

    protected void run(TaskContext context) throws Exception {
        execute(context);
    }

    protected void execute(TaskContext context) throws Exception {
        start(context);
    }

    @Override
    protected void process(TaskContext context) throws Exception {
        run(context);
    }
}
