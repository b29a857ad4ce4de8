package tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A unit of work started by an Executor with a TaskContext of arguments. It settles once: by a
 * result, an error, a failure, a cancellation or a custom state given to finishWith. Listeners
 * added after settling are called at once with the outcome; listeners are called on the main
 * thread when the task settles on another thread and a main looper exists.
 */
public abstract class Task<T> implements promise.Promise<T> {

    public interface ResultCallback {
        void onResult(Task task);
    }

    final List<PromiseCallback> successCallbacks = new ArrayList<>();
    final List<PromiseCallback> errorCallbacks = new ArrayList<>();
    final List<PromiseCallback> doneCallbacks = new ArrayList<>();
    final List<PromiseCallback> completeCallbacks = new ArrayList<>();
    final List<PromiseCallback> cancelCallbacks = new ArrayList<>();
    final List<Object[]> stateCallbacks = new ArrayList<>();

    volatile int state = STATE_PENDING;
    volatile boolean settled = false;
    T result;
    Throwable error;
    Throwable failure;
    TaskContext context = new TaskContext();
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
        process(context);
    }

    protected void process(TaskContext context) throws Exception {
        start(context);
    }

    protected void onCancel() {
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
        }
        if (args != null && args.length > 0)
            context = new TaskContext(args);
        try {
            start(context);
        } catch (Throwable e) {
            notifyFailure(e);
        }
        return this;
    }

    public TaskContext getContext() {
        return context;
    }

    public void updateArguments(Object... args) {
        context = new TaskContext(args);
    }

    public Object getArg(int index) {
        return context.get(index);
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
        settle(null, error, null, STATE_FAILED);
    }

    public void notifyError(Throwable error) {
        settle(null, error, null, STATE_FAILED);
    }

    public void fail(Throwable failure) {
        settle(null, null, failure, STATE_FAILED);
    }

    public void notifyFailure(Throwable failure) {
        settle(null, null, failure, STATE_FAILED);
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
                    calls.add(() -> callback.onPromise(result));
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
        deliver(calls);
    }

    private void collectDone(List<Runnable> calls) {
        PromiseResult<T> outcome = toResult();
        for (PromiseCallback callback : completeCallbacks)
            calls.add(() -> callback.onPromise(outcome));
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
            callback.onPromise(result);
        return this;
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
            callback.onPromise(getCause());
        return this;
    }

    public Task<T> addFailureCallback(PromiseCallback callback) {
        return addErrorCallback(callback);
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
            callback.onPromise(toResult());
        return this;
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
            callback.onPromise(this);
        return this;
    }

    public Task<T> addFinallyCallback(PromiseCallback callback) {
        return addDoneCallback(callback);
    }

    @Override
    public Task<T> onFinally(PromiseCallback callback) {
        return addDoneCallback(callback);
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
            callback.onPromise(null);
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
            fireState(listener);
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
