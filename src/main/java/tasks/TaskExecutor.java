package tasks;

/**
 * An Executor of its own, under a name, that also gives the TaskManager view of its tasks.
 */
public class TaskExecutor extends Executor {
    TaskManager taskManager;

    public TaskExecutor(String name) {
        super(name);
    }

    public Executor getWorkerExecutor() {
        return this;
    }

    public synchronized TaskManager getTaskManager() {
        if (taskManager == null)
            taskManager = new TaskManager(name, this);
        return taskManager;
    }
}
