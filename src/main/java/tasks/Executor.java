package tasks;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import async.ProcessListener;

/**
 * Runs tasks on a pool of worker threads. A task given an id is kept under it until it settles,
 * so it can be found again while it runs.
 */
public class Executor {

    public static class ExecutorException extends Exception {
        public ExecutorException(String message) {
            super(message);
        }
    }

    final String name;
    final ExecutorService service;
    final Map<String, Task> tasks = new LinkedHashMap<>();
    final List<ProcessListener> listeners = new ArrayList<>();
    int counter = 0;

    public Executor(String name) {
        this.name = name;
        this.service = Executors.newCachedThreadPool();
    }

    public String getName() {
        return name;
    }

    public <X extends Task> X execute(X task, Object... args) {
        String id;
        synchronized (this) {
            id = task.getId() != null ? task.getId() : name + ":" + (counter++);
        }
        return executeWithId(id, task, args);
    }

    public <X extends Task> X execute(String id, X task, Object... args) {
        return executeWithId(id, task, args);
    }

    public <X extends Task> X enqueue(X task, Object... args) {
        return execute(task, args);
    }

    /**
     * Fails when a task that has not settled is already kept under that name.
     */
    public <X extends Task> X executeNamed(String name, X task, Object... args) throws ExecutorException {
        synchronized (this) {
            Task running = tasks.get(name);
            if (running != null && running != task && !running.isCompleted())
                throw new ExecutorException("A task is already running with id: " + name);
        }
        return executeWithId(name, task, args);
    }

    public <X extends Task> X executeWithId(String id, X task, Object... args) {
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
        for (ProcessListener listener : snapshot)
            listener.onProcessEnqueued(task, id);
        service.execute(() -> {
            for (ProcessListener listener : listenersSnapshot())
                listener.onProcessStarted(task, id);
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
        for (ProcessListener listener : listenersSnapshot())
            listener.onProcessFinished(task, id);
    }

    public synchronized Task getTask(String id) {
        return tasks.get(id);
    }

    public synchronized <X> X findTask(String id, Class<X> type) {
        Task task = tasks.get(id);
        return type.isInstance(task) ? type.cast(task) : null;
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

    public synchronized List<Task> getTasks() {
        return new ArrayList<>(tasks.values());
    }

    public List<Task> getProcesses() {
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
        for (Task task : getTasks())
            task.cancel();
    }
}
