package app.task;

import tasks.Task;
import tasks.TaskManager;

/**
 * A named task manager whose subclasses queue the tasks they build, each with the arguments in
 * the order the task reads them.
 */
public class TaskUnit extends TaskManager {

    public TaskUnit(String name) {
        super(name);
    }

    public <X extends Task> X enqueue(X task, Object... args) {
        return submit(task, args);
    }
}
