package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import promise.BasePromise;

/**
 * A unit of work started by an Executor with a TaskContext of arguments. It settles once: by a
 * result, an error, a failure, a cancellation or a custom state given to finishWith. Listeners
 * added after settling are called with the outcome, at once on the main thread and posted to it
 * from another; listeners are called on the main thread when the task settles on another thread
 * and a main looper exists.
 */
public abstract class Task<T> implements promise.Promise<T> {

    final List<PromiseCallback> successCallbacks = new ArrayList<>();
    final List<PromiseCallback> errorCallbacks = new ArrayList<>();
    final List<PromiseCallback> doneCallbacks = new ArrayList<>();
    final List<PromiseCallback> completeCallbacks = new ArrayList<>();
    final List<PromiseCallback> cancelCallbacks = new ArrayList<>();
    final List<Object[]> stateCallbacks = new ArrayList<>();
    final List<PromiseCallback> progressCallbacks = new ArrayList<>();
    final List<async.ResultCallback> resultCallbacks = new ArrayList<>();
    int progress;
    volatile long startTime;

    volatile int state = STATE_PENDING;
    volatile boolean settled = false;
    T result;
    Throwable error;
    Throwable failure;
    TaskContext context = new TaskContext();
    volatile boolean argumentsUpdated;
    String id;
    Executor executor;

    protected Task() {
    }

    // ---- run hooks: a subclass overrides one of them

    protected void start(TaskContext context) throws Exception {
        onStart(context);
    }

    protected void onStart(TaskContext context) throws Exception {
        startLoading(context);
    }

    protected void startLoading(TaskContext context) throws Exception {
        onRun(context);
    }

    protected void onRun(TaskContext context) throws Exception {
        process(context);
    }

    protected void process(TaskContext context) throws Exception {
        start(context);
    }

    protected void onCancel() {
        onCancelled();
    }

    protected void onCancelled() {
    }

    /**
     * A failure (an exception from the work, fail, notifyFailure) on its way to end the task;
     * a subclass may handle it otherwise.
     */
    protected void onFailure(Throwable failure) {
        settle(null, null, failure, STATE_FAILED);
    }

    /**
     * A rejection (reject, notifyError) on its way to end the task.
     */
    protected void onError(Throwable error) {
        settle(null, error, null, STATE_FAILED);
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    /**
     * Runs the task on the calling thread with the given arguments. A thrown exception ends it as a
     * failure.
     */
    public final Task<T> launch(Object... args) {
        synchronized (this) {
            if (state != STATE_PENDING || settled)
                return this;
            state = STATE_RUNNING;
            startTime = System.currentTimeMillis();
        }
        if (args != null && args.length > 0 && !argumentsUpdated)
            context = new TaskContext(args);
        List<Runnable> starts = new ArrayList<>();
        synchronized (this) {
            for (async.ResultCallback callback : resultCallbacks)
                starts.add(callback::onStart);
        }
        deliver(starts);
        try {
            onPrepare();
            start(context);
        } catch (Throwable e) {
            onFailure(e);
        }
        return this;
    }

    public TaskContext getContext() {
        return context;
    }

    /**
     * Arguments given before the task starts replace those it was run with.
     */
    public void updateArguments(Object... args) {
        context = new TaskContext(args);
        argumentsUpdated = true;
    }

    public <V> V getArg(int index) {
        return context.get(index);
    }

    public <V> V getArgument(int index) {
        return context.get(index);
    }

    /**
     * Tells the progress listeners how far the work is (the caller's own scale, often 0-100).
     */
    public void setProgress(int progress) {
        List<PromiseCallback> listeners;
        synchronized (this) {
            this.progress = progress;
            listeners = new ArrayList<>(progressCallbacks);
        }
        List<Runnable> calls = new ArrayList<>();
        for (PromiseCallback listener : listeners)
            calls.add(() -> listener.onPromise(progress));
        deliver(calls);
    }

    public int getProgress() {
        return progress;
    }

    public synchronized Task<T> onProgress(PromiseCallback<Integer> callback) {
        if (callback != null)
            progressCallbacks.add(callback);
        return this;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Executor getExecutor() {
        return executor;
    }

    /**
     * The manager of the executor that runs this task, or null before it runs.
     */
    public TaskManager getTaskManager() {
        Executor running = executor;
        if (running instanceof TaskExecutor)
            return ((TaskExecutor) running).getTaskManager();
        return running == null ? null : TaskManager.getInstance(running.getName());
    }

    /**
     * Called once when the task settles, with its end state, result and error.
     */
    protected void onTaskResult(int state, Object result, Throwable error) {
        onFinished(state, result, error);
    }

    protected void onFinished(int state, Object result, Throwable error) {
        if (state == STATE_SUCCESS)
            onCompleted();
    }

    /**
     * Called once the task has succeeded.
     */
    protected void onCompleted() {
    }

    /**
     * Called on the worker thread just before the work starts.
     */
    protected void onPrepare() {
    }

    // ---- settling

    public T resolve(T result) {
        settle(result, null, null, STATE_SUCCESS);
        return result;
    }

    public void complete(T result) {
        settle(result, null, null, STATE_SUCCESS);
    }

    public void notifySuccess(T result) {
        settle(result, null, null, STATE_SUCCESS);
    }

    public void finish() {
        settle(result, null, null, STATE_SUCCESS);
    }

    public void reject(Throwable error) {
        onError(error);
    }

    public void notifyError(Throwable error) {
        onError(error);
    }

    public void fail(Throwable failure) {
        settle(null, null, failure, STATE_FAILED);
    }

    public void notifyFailure(Throwable failure) {
        onFailure(failure);
    }

    public void notifyException(Exception exception) {
        onFailure(exception);
    }

    public void notifyCompleted() {
        finish();
    }

    public void notifyFailed(Throwable failure) {
        onFailure(failure);
    }

    public void resolveNull() {
        resolve(null);
    }

    /**
     * Tells the listeners of that state (see onState) without ending the task.
     */
    public void notifyState(int state) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            for (Object[] entry : stateCallbacks)
                if ((Integer) entry[0] == state)
                    calls.add(() -> fireState(entry[1]));
        }
        deliver(calls);
    }

    /**
     * Runs the runnable on the main thread.
     */
    public void post(Runnable runnable) {
        runDelayed(runnable, 0);
    }

    public void dispatch(Runnable runnable) {
        post(runnable);
    }

    public void runDelayed(Runnable runnable, long delayMillis) {
        Looper main = mainLooper();
        if (main == null)
            runnable.run();
        else
            new Handler(main).postDelayed(runnable, Math.max(0, delayMillis));
    }

    /**
     * When the work started (System.currentTimeMillis), 0 before.
     */
    public long getStartTime() {
        return startTime;
    }

    public long getElapsedTime() {
        return startTime == 0 ? 0 : System.currentTimeMillis() - startTime;
    }

    /**
     * Ends the task with a custom state. The listeners of that state are called; with notify the
     * done and completion listeners are called too.
     */
    public void finishWith(int state, boolean notify) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            if (settled)
                return;
            settled = true;
            this.state = state;
            for (Object[] entry : stateCallbacks)
                if ((Integer) entry[0] == state)
                    calls.add(() -> fireState(entry[1]));
            if (notify) {
                reportedCustom = true;
                collectDone(calls);
            }
        }
        deliver(calls);
    }

    @Override
    public boolean cancel() {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            if (settled)
                return false;
            settled = true;
            state = STATE_CANCELED;
            for (PromiseCallback callback : cancelCallbacks)
                calls.add(() -> callback.onPromise(null));
            collectDone(calls);
        }
        onCancel();
        onTaskResult(STATE_CANCELED, null, null);
        deliver(calls);
        return true;
    }

    private void settle(T result, Throwable error, Throwable failure, int state) {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            if (settled)
                return;
            settled = true;
            this.result = result;
            this.error = error;
            this.failure = failure;
            this.state = state;
            if (state == STATE_SUCCESS) {
                for (PromiseCallback callback : successCallbacks)
                    calls.add(() -> callback.onPromise(BasePromise.fit(callback, result, toResult(), this)));
            } else {
                Throwable cause = getCause();
                for (PromiseCallback callback : errorCallbacks)
                    calls.add(() -> callback.onPromise(cause));
            }
            for (Object[] entry : stateCallbacks)
                if ((Integer) entry[0] == state)
                    calls.add(() -> fireState(entry[1]));
            collectDone(calls);
        }
        onTaskResult(state, result, getCause());
        deliver(calls);
    }

    private void collectDone(List<Runnable> calls) {
        PromiseResult<T> outcome = toResult();
        for (PromiseCallback callback : completeCallbacks)
            calls.add(() -> callback.onPromise(BasePromise.fit(callback, outcome, this)));
        for (PromiseCallback callback : doneCallbacks)
            calls.add(() -> callback.onPromise(this));
    }

    private void fireState(Object listener) {
        if (listener instanceof Runnable)
            ((Runnable) listener).run();
        else
            ((PromiseCallback) listener).onPromise(this);
    }

    private Throwable getCause() {
        return failure != null ? failure : error;
    }

    PromiseResult<T> toResult() {
        return new PromiseResult<>(result, getCause(), state);
    }

    private static void deliver(List<Runnable> calls) {
        if (calls.isEmpty())
            return;
        Runnable all = () -> {
            for (Runnable call : calls)
                call.run();
        };
        Looper main = mainLooper();
        if (main == null || Looper.myLooper() == main)
            all.run();
        else
            new Handler(main).post(all);
    }

    private static void deliver(Runnable call) {
        deliver(java.util.Collections.singletonList(call));
    }

    private static Looper mainLooper() {
        try {
            return Looper.getMainLooper();
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ---- queries

    public T getResult() {
        return result;
    }

    public T getValue() {
        return result;
    }

    public Throwable getError() {
        return error;
    }

    public Throwable getFailure() {
        return failure;
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean isCompleted() {
        return settled;
    }

    @Override
    public boolean isRunning() {
        return state == STATE_RUNNING && !settled;
    }

    @Override
    public boolean isCanceled() {
        return settled && state == STATE_CANCELED;
    }

    public boolean isSuccess() {
        return settled && state == STATE_SUCCESS;
    }

    public boolean isSuccessful() {
        return isSuccess();
    }

    public boolean isSucceeded() {
        return isSuccess();
    }

    public boolean isStarted() {
        return state != STATE_PENDING;
    }

    /**
     * True once the task has ended, or is ending, whatever the outcome.
     */
    public boolean isFinishing() {
        return settled;
    }

    public boolean isStopping() {
        return settled && state != STATE_SUCCESS;
    }

    public boolean isFailed() {
        return settled && state == STATE_FAILED;
    }

    public boolean hasFailed() {
        return isFailed();
    }

    // ---- listeners

    @Override
    public Task<T> onSuccess(PromiseCallback<T> callback) {
        return addSuccessCallback(callback);
    }

    public Task<T> addSuccessCallback(PromiseCallback callback) {
        boolean now;
        synchronized (this) {
            if (callback == null)
                return this;
            successCallbacks.add(callback);
            now = settled && state == STATE_SUCCESS;
        }
        if (now)
            deliver(() -> callback.onPromise(BasePromise.fit(callback, result, toResult(), this)));
        return this;
    }

    /**
     * The callback is given this task once it has settled.
     */
    public Task<T> addCallback(PromiseCallback callback) {
        return addDoneCallback(callback);
    }

    /**
     * The callback follows the whole run: start, progress, then success, error (a rejection) or
     * fault (a failure), then finish.
     */
    public Task<T> addCallback(async.ResultCallback callback) {
        if (callback == null)
            return this;
        synchronized (this) {
            resultCallbacks.add(callback);
        }
        onProgress(callback::onProgress);
        addSuccessCallback(callback::onSuccess);
        addErrorCallback(error -> {
            if (error != null && error == failure)
                callback.onFault((Throwable) error);
            else
                callback.onError((Throwable) error);
        });
        return addDoneCallback(task -> callback.onFinish());
    }

    public Task<T> setPromiseCallback(PromiseCallback callback) {
        return addSuccessCallback(callback);
    }

    @Override
    public Task<T> onError(PromiseCallback<Throwable> callback) {
        return addErrorCallback(callback);
    }

    public Task<T> addErrorCallback(PromiseCallback callback) {
        boolean now;
        synchronized (this) {
            if (callback == null)
                return this;
            errorCallbacks.add(callback);
            now = settled && state == STATE_FAILED;
        }
        if (now)
            deliver(() -> callback.onPromise(getCause()));
        return this;
    }

    public Task<T> addFailureCallback(PromiseCallback callback) {
        return addErrorCallback(callback);
    }

    /**
     * Error listeners that hear only rejections (reject, notifyError), not thrown failures.
     */
    public Task<T> addErrorListener(PromiseCallback<Throwable> callback) {
        return addErrorCallback(error -> {
            if (error != null && error == this.error)
                callback.onPromise((Throwable) error);
        });
    }

    /**
     * Error listeners that hear only failures (thrown exceptions, fail, notifyFailure).
     */
    public Task<T> addExceptionListener(PromiseCallback<Exception> callback) {
        return addErrorCallback(error -> {
            if (error != null && error == this.failure && error instanceof Exception)
                callback.onPromise((Exception) error);
        });
    }

    public Task<T> addSuccessListener(PromiseCallback<T> callback) {
        return addSuccessCallback(callback);
    }

    /**
     * Called with null once the task has ended, whatever the outcome.
     */
    public Task<T> addCompleteListener(PromiseCallback<Void> callback) {
        return addDoneCallback(task -> callback.onPromise(null));
    }

    @Override
    public Task<T> onComplete(PromiseCallback<? super PromiseResult<T>> callback) {
        boolean now;
        synchronized (this) {
            if (callback == null)
                return this;
            completeCallbacks.add(callback);
            now = settled && isReported();
        }
        if (now)
            deliver(() -> ((PromiseCallback) callback).onPromise(BasePromise.fit(callback, toResult(), this)));
        return this;
    }

    /**
     * The callback is called with nothing (Void) once the task has settled, or with the outcome
     * when it declares that type.
     */
    @Override
    public Task<T> onDone(PromiseCallback<? super PromiseResult<T>> callback) {
        if (callback == null)
            return this;
        return onComplete(result -> ((PromiseCallback) callback).onPromise(BasePromise.fit(callback, null, result, this)));
    }

    /**
     * The callback is given this task once it has settled.
     */
    public Task<T> addDoneCallback(PromiseCallback callback) {
        boolean now;
        synchronized (this) {
            if (callback == null)
                return this;
            doneCallbacks.add(callback);
            now = settled && isReported();
        }
        if (now)
            deliver(() -> callback.onPromise(this));
        return this;
    }

    /**
     * The callback is given the outcome once the task has settled (this task when it declares
     * the task's type, null when it declares Void).
     */
    public Task<T> addFinallyCallback(PromiseCallback callback) {
        return (Task<T>) onFinished(callback);
    }

    @Override
    public Task<T> onFinally(PromiseCallback callback) {
        return addFinallyCallback(callback);
    }

    @Override
    public Task<T> onCancelled(PromiseCallback<Void> callback) {
        boolean now;
        synchronized (this) {
            if (callback == null)
                return this;
            cancelCallbacks.add(callback);
            now = isCanceled();
        }
        if (now)
            deliver(() -> callback.onPromise(null));
        return this;
    }

    /**
     * The callback is given this task when it ends with the given state (see finishWith).
     */
    public Task<T> onState(PromiseCallback callback, int state) {
        return addStateListener(callback, state);
    }

    public Task<T> onTimeout(PromiseCallback callback, int state) {
        return addStateListener(callback, state);
    }

    public Task<T> onSuccess(PromiseCallback callback, int state) {
        return addStateListener(callback, state);
    }

    public Task<T> whenState(Runnable runnable, int state) {
        return addStateListener(runnable, state);
    }

    private Task<T> addStateListener(Object listener, int state) {
        boolean now;
        synchronized (this) {
            if (listener == null)
                return this;
            stateCallbacks.add(new Object[]{state, listener});
            now = settled && this.state == state;
        }
        if (now)
            deliver(() -> fireState(listener));
        return this;
    }

    // A custom finishWith without notify leaves done listeners uncalled.
    private boolean isReported() {
        return state == STATE_SUCCESS || state == STATE_FAILED || state == STATE_CANCELED || reportedCustom;
    }

    boolean reportedCustom;

    @Override
    public synchronized boolean removeCallback(PromiseCallback callback) {
        boolean removed = successCallbacks.remove(callback)
                | errorCallbacks.remove(callback)
                | doneCallbacks.remove(callback)
                | completeCallbacks.remove(callback)
                | cancelCallbacks.remove(callback);
        return stateCallbacks.removeIf(entry -> entry[1] == callback) | removed;
    }
}
