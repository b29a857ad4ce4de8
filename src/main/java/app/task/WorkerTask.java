/*
 * Wraps execute in a fresh thread for ThreadTask. Any exception it throws rejects the task, so
 * subclasses only need to call resolve on success.
 */
package app.task;

public abstract class WorkerTask extends ThreadTask {


    @Override
    protected Thread createThread(final TaskContext TaskContext) {
        return new Thread() {
            @Override
            public void run() {
                try {
                    execute(TaskContext);
                } catch (Exception e) {
                    reject(e);
                }
            }

        };
    }

    protected abstract void execute(TaskContext TaskContext) throws Exception;

}
