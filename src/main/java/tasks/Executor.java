package tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import async.ProcessListener;

/**
 * Runs each task on a thread of its own (a task may prepare a Looper on it). A task given an id is
 * kept under it until it settles, so it can be found again while it runs. Process listeners follow
 * the ProcessTasks.
 */
public class Executor {

    public static class ExecutorException extends Exception {
        public ExecutorException(String message) {
            super(message);
        }
    }

    final String name;
    final java.util.concurrent.Executor service;
    final Map<String, Task> tasks = new LinkedHashMap<>();
    final List<ProcessListener> listeners = new ArrayList<>();
    int counter = 0;

    public Executor(String name) {
        this.name = name;
        this.service = command -> new Thread(command, name).start();
    }

    public String getName() {
        return name;
    }

    public <X extends Task> X execute(X task, Object... args) {
        String id;
        synchronized (this) {
            id = task.getId() != null ? task.getId() : name + ":" + (counter++);
        }
        return launch(id, task, args);
    }

    public <X extends Task> X submit(X task, Object... args) {
        return execute(task, args);
    }

    public <X extends Task> X enqueue(X task, Object... args) {
        return execute(task, args);
    }

    public <X extends Task> X execute(String id, X task, Object... args) throws ExecutorException {
        return executeWithId(id, task, args);
    }

    public <X extends Task> X executeNamed(String id, X task, Object... args) throws ExecutorException {
        return executeWithId(id, task, args);
    }

    /**
     * Runs the task kept under the id. Fails when another task that has not settled is already
     * kept under that id.
     */
    public <X extends Task> X executeWithId(String id, X task, Object... args) throws ExecutorException {
        synchronized (this) {
            Task running = tasks.get(id);
            if (running != null && running != task && !running.isCompleted())
                throw new ExecutorException("A task is already running with id: " + id);
        }
        return launch(id, task, args);
    }

    private <X extends Task> X launch(String id, X task, Object... args) {
        List<ProcessListener> snapshot;
        synchronized (this) {
            task.setId(id);
            task.executor = this;
            tasks.put(id, task);
            snapshot = new ArrayList<>(listeners);
        }
        task.addDoneCallback(done -> onTaskDone(id, task));
        if (task.isCompleted())
            return task;
        if (task instanceof ProcessTask)
            for (ProcessListener listener : snapshot)
                listener.onProcessEnqueued((ProcessTask) task, id);
        service.execute(() -> {
            if (task instanceof ProcessTask)
                for (ProcessListener listener : listenersSnapshot())
                    listener.onProcessStarted((ProcessTask) task, id);
            task.launch(args);
        });
        return task;
    }

    private synchronized List<ProcessListener> listenersSnapshot() {
        return new ArrayList<>(listeners);
    }

    private void onTaskDone(String id, Task task) {
        synchronized (this) {
            if (tasks.get(id) == task)
                tasks.remove(id);
        }
        if (task instanceof ProcessTask)
            for (ProcessListener listener : listenersSnapshot())
                listener.onProcessFinished((ProcessTask) task, id);
    }

    public synchronized Task getTask(String id) {
        return tasks.get(id);
    }

    public synchronized <X> X findTask(String id, Class<X> type) {
        Task task = tasks.get(id);
        return type.isInstance(task) ? type.cast(task) : null;
    }

    public <X> X get(String id, Class<X> type) {
        return findTask(id, type);
    }

    public <X> X getProcess(String id, Class<X> type) {
        return findTask(id, type);
    }

    public synchronized boolean contains(String id) {
        return tasks.containsKey(id);
    }

    public synchronized boolean isRunning(String id) {
        Task task = tasks.get(id);
        return task != null && !task.isCompleted();
    }

    /**
     * The tasks kept now, in the order they were run.
     */
    public synchronized List getTasks() {
        return new ArrayList<>(tasks.values());
    }

    public synchronized <X> List<X> getAllOfType(Class<X> type) {
        List<X> found = new ArrayList<>();
        for (Task task : tasks.values())
            if (type.isInstance(task))
                found.add(type.cast(task));
        return found;
    }

    public List getProcesses() {
        return getTasks();
    }

    public synchronized void addProcessListener(ProcessListener listener) {
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized boolean removeProcessListener(ProcessListener listener) {
        return listeners.remove(listener);
    }

    public void cancelAll() {
        for (Object task : getTasks())
            ((Task) task).cancel();
    }
}
