/*
 * Each manager wraps one Executor and hands every execute, submit and enqueue call straight to it:
 * calls with an id go to executeWithId, calls without to execute. Managers made through
 * getInstance are cached by name in the static instances map and reused. Tasks stored with
 * register live in a separate registry map. get and contains look in that registry first and then
 * ask the executor, so a key can be found either way.
 */
package tasks;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Named task managers, each with its own Executor. Tasks are submitted under an id or run
 * anonymously; a registered task is kept under its key even before it runs.
 */
public class TaskManager {

    static final String DEFAULT_NAME = "default";
    /**
     * One manager per name, created on first request; reads and writes happen while holding this
     * map's own lock.
     */
    static final Map<String, TaskManager> instances = new HashMap<>();

    final String name;
    final Executor executor;
    /**
     * Filled only by register and guarded by the manager's lock; put replaces any earlier task
     * under the same key.
     */
    final Map<String, Task> registry = new HashMap<>();

    public TaskManager() {
        this(DEFAULT_NAME);
    }

    public TaskManager(String name) {
        // The manager built here is not entered in instances, so getInstance with the same name
        // returns a different manager.
        this(name, new Executor(name));
    }

    /**
     * TaskExecutor passes itself here, making the manager and its executor one object.
     */
    TaskManager(String name, Executor executor) {
        this.name = name;
        this.executor = executor;
    }

    public static TaskManager getInstance() {
        return getInstance(DEFAULT_NAME);
    }

    /**
     * Get-or-create happens under one lock, so two threads asking for a new name at once share one
     * manager.
     */
    public static TaskManager getInstance(String name) {
        synchronized (instances) {
            TaskManager manager = instances.get(name);
            if (manager == null) {
                manager = new TaskManager(name);
                instances.put(name, manager);
            }
            return manager;
        }
    }

    public static TaskManager instance() {
        return getInstance();
    }

    public static TaskManager instance(String name) {
        return getInstance(name);
    }

    public static TaskManager obtain(String name) {
        return getInstance(name);
    }

    public static TaskManager get(String name) {
        return getInstance(name);
    }

    public static Executor getDefaultExecutor() {
        return getInstance().getExecutor();
    }

    public String getName() {
        return name;
    }

    public Executor getExecutor() {
        return executor;
    }

    public Executor executor() {
        return executor;
    }

    public <X extends Task> X execute(X task, Object... args) {
        return executor.execute(task, args);
    }

    public <X extends Task> X submit(X task, Object... args) {
        return executor.execute(task, args);
    }

    /**
     * The id variants pass on Executor.ExecutorException from executeWithId; the variants without
     * an id declare none.
     */
    public <X extends Task> X submit(String id, X task, Object... args) throws Executor.ExecutorException {
        return executor.executeWithId(id, task, args);
    }

    public <X extends Task> X execute(String id, X task, Object... args) throws Executor.ExecutorException {
        return executor.executeWithId(id, task, args);
    }

    public <X extends Task> X executeWithId(String id, X task, Object... args) throws Executor.ExecutorException {
        return executor.executeWithId(id, task, args);
    }

    public <X extends Task> X enqueue(String id, X task, Object... args) throws Executor.ExecutorException {
        return executor.executeWithId(id, task, args);
    }

    public synchronized void register(String key, Task task) {
        registry.put(key, task);
    }

    /**
     * A completed task still in the registry is returned here, though contains reports it false; a
     * missing key or a wrong type gives null instead of an exception.
     */
    public synchronized <X> X get(String key, Class<X> type) {
        Task task = registry.get(key);
        if (task == null)
            task = executor.getTask(key);
        return type.isInstance(task) ? type.cast(task) : null;
    }

    /**
     * A registered task counts only until it completes; executor.isRunning covers tasks started
     * with an id but never registered.
     */
    public synchronized boolean contains(String key) {
        Task task = registry.get(key);
        return (task != null && !task.isCompleted()) || executor.isRunning(key);
    }

    public boolean isRunning(String key) {
        return executor.isRunning(key);
    }

    public List getTasks() {
        return executor.getTasks();
    }

    public Executor getTaskQueue() {
        return executor;
    }

    /**
     * Where the running tasks are kept by id.
     */
    public Executor getRegistry() {
        // Same object as getExecutor, executor and getTaskQueue.
        return executor;
    }
}
