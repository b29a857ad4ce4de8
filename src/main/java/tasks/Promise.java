package tasks;

/**
 * Base of the tasks that the code declares as "extends Promise": a Task whose work goes in one of
 * the void hooks (run, execute, onExecute, onUpdate, or those of Task).
 */
public abstract class Promise<T> extends Task<T> {

    protected void run(TaskContext context) throws Exception {
        execute(context);
    }

    protected void execute(TaskContext context) throws Exception {
        onExecute(context);
    }

    protected void onExecute(TaskContext context) throws Exception {
        onUpdate(context);
    }

    protected void onUpdate(TaskContext context) throws Exception {
        start(context);
    }

    /**
     * New arguments for a task that already runs are handed to onUpdate.
     */
    @Override
    public void updateArguments(Object... args) {
        super.updateArguments(args);
        if (isRunning()) {
            try {
                onUpdate(getContext());
            } catch (Exception e) {
                notifyFailure(e);
            }
        }
    }

    @Override
    protected void process(TaskContext context) throws Exception {
        run(context);
    }
}
