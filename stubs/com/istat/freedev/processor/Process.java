/*
 * Runs onExecute on the caller's thread after the onStart callbacks, and a thrown exception
 * becomes a failure. Only the first call to end counts: it sets the final state, removes the
 * process from its manager and runs the matching on-hook. It then runs the outcome callbacks, the
 * matching promises, onFinished and the finish promises as one batch on the main thread, posted
 * unless it is already there. A promise added after the end runs through post if the final state
 * matches; finish promises always run. State promises stay registered and fire on every matching
 * state change, including the final one.
 */
package com.istat.freedev.processor;

import android.os.Handler;
import android.os.Looper;

import com.istat.freedev.processor.interfaces.ProcessCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stands in for the freedev processor library's Process: a unit of work started with variables, whose
 * outcome (success, error, failure, abortion) is delivered to callbacks and promises on the main thread.
 */
public abstract class Process<Result, Error extends Throwable> {
    public static final int STATE_LATENT = -1;
    public static final int STATE_STARTED = 0;
    public static final int STATE_PROCESSING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_FAILED = 4;
    public static final int STATE_ABORTED = 5;
    public static final int STATE_DROPPED = 6;
    public static final int STATE_FLAG_FINISHED = 0x100;

    private volatile int state = STATE_LATENT;
    private volatile boolean running, canceled, finished;
    private Result result;
    private Error error;
    private Throwable exception;
    private ExecutionVariables executionVariables;
    private String id;
    private ProcessManager manager;
    private final ConcurrentLinkedQueue<ProcessCallback<Result, Error>> callbacks = new ConcurrentLinkedQueue<>();
    private final List<PromiseEntry<Result>> thenPromises = new ArrayList<>();
    private final List<PromiseCallback<Error>> errorPromises = new ArrayList<>();
    private final List<PromiseCallback<Throwable>> failurePromises = new ArrayList<>();
    private final List<PromiseCallback<Throwable>> exceptionPromises = new ArrayList<>();
    private final List<PromiseCallback<Void>> abortionPromises = new ArrayList<>();
    private final List<PromiseCallback<Process>> finishPromises = new ArrayList<>();
    private final List<PromiseEntry<Process>> statePromises = new ArrayList<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface PromiseCallback<T> {
        void onPromise(T t);
    }

    private static final class PromiseEntry<T> {
        final PromiseCallback<T> callback;
        final int[] states;

        PromiseEntry(PromiseCallback<T> callback, int[] states) {
            this.callback = callback;
            this.states = states;
        }

        boolean accepts(int state) {
            for (int s : states) {
                if (s == state) return true;
            }
            return false;
        }
    }

    public class ExecutionVariables {
        final Object[] variables;

        ExecutionVariables(Object[] variables) {
            this.variables = variables != null ? variables : new Object[0];
        }

        public int length() {
            return variables.length;
        }

        @SuppressWarnings("unchecked")
        public <T> T getVariable(int index) {
            return index >= 0 && index < variables.length ? (T) variables[index] : null;
        }

        public String getStringVariable(int index) {
            Object o = getVariable(index);
            return o != null ? o.toString() : null;
        }

        public int getIntVariable(int index) {
            Object o = getVariable(index);
            if (o instanceof Number) return ((Number) o).intValue();
            return o != null ? Integer.parseInt(o.toString().trim()) : 0;
        }

        public boolean getBooleanVariable(int index) {
            Object o = getVariable(index);
            if (o instanceof Boolean) return (Boolean) o;
            return o != null && Boolean.parseBoolean(o.toString().trim());
        }

        public <T> T getVariable(int index, Class<T> cls) {
            Object o = getVariable(index);
            return cls.isInstance(o) ? cls.cast(o) : null;
        }
    }

    protected abstract void onExecute(ExecutionVariables executionVariables) throws Exception;

    protected void onCancel() {
    }

    protected void onPaused() {
    }

    protected void onResume() {
    }

    protected void onStopped() {
    }

    /** Called when the process succeeds, before its callbacks and promises. */
    protected void onSucceed(Result result) {
    }

    /** Called when the process ends with an error, before its callbacks and promises. */
    protected void onError(Error error) {
    }

    /** Called when the process fails, before its callbacks and promises. */
    protected void onFailed(Throwable e) {
    }

    /** Called when the process is aborted, before its callbacks and promises. */
    protected void onAborted() {
    }

    final void execute(ProcessManager manager, String id, Object... vars) {
        this.manager = manager;
        this.id = id;
        this.executionVariables = new ExecutionVariables(vars);
        running = true;
        canceled = false;
        finished = false;
        state = STATE_STARTED;
        for (ProcessCallback<Result, Error> c : callbacks) c.onStart();
        try {
            onExecute(executionVariables);
        } catch (Exception e) {
            notifyFailed(e);
        }
    }

    public String getId() {
        return id;
    }

    public void changeId(String newId) throws ProcessManager.ProcessException {
        if (manager != null) manager.changeId(this, id, newId);
        this.id = newId;
    }

    /** Drops the promises waiting for the given states, or all of them when no state is given. */
    public synchronized boolean compromise(int... states) {
        if (states.length == 0) {
            boolean any = !thenPromises.isEmpty() || !errorPromises.isEmpty() || !failurePromises.isEmpty()
                    || !exceptionPromises.isEmpty() || !abortionPromises.isEmpty() || !finishPromises.isEmpty() || !statePromises.isEmpty();
            thenPromises.clear();
            errorPromises.clear();
            failurePromises.clear();
            exceptionPromises.clear();
            abortionPromises.clear();
            finishPromises.clear();
            statePromises.clear();
            return any;
        }
        boolean any = false;
        for (int s : states) {
            any |= thenPromises.removeIf(e -> e.accepts(s));
            any |= statePromises.removeIf(e -> e.accepts(s));
        }
        return any;
    }

    public ProcessManager getManager() {
        return manager;
    }

    public ExecutionVariables getExecutionVariables() {
        return executionVariables;
    }

    public int getState() {
        return state;
    }

    public Result getResult() {
        return result;
    }

    public Error getError() {
        return error;
    }

    public Throwable getException() {
        return exception;
    }

    public boolean hasError() {
        return error != null;
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isCompleted() {
        return finished;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean hasSucceed() {
        return finished && state == STATE_SUCCESS;
    }

    public boolean isSuccess() {
        return finished && state == STATE_SUCCESS;
    }

    public boolean cancel() {
        if (!running) return false;
        canceled = true;
        onCancel();
        notifyAborted();
        return true;
    }

    public void pause() {
        if (running) onPaused();
    }

    public void resume() {
        if (running) onResume();
    }

    public void stop() {
        if (running) {
            onStopped();
            notifyAborted();
        }
    }

    public void addCallback(ProcessCallback<Result, Error> callback) {
        if (callback != null) callbacks.add(callback);
    }

    public boolean removeCallback(ProcessCallback<Result, Error> callback) {
        return callbacks.remove(callback);
    }

    public <T extends Process<Result, Error>> T then(PromiseCallback<Result> callback) {
        int[] success = {STATE_SUCCESS};
        synchronized (this) {
            if (!finished) {
                thenPromises.add(new PromiseEntry<>(callback, success));
                return self();
            }
        }
        if (state == STATE_SUCCESS) post(() -> callback.onPromise(result));
        return self();
    }

    public <T extends Process<Result, Error>> T error(PromiseCallback<Error> callback) {
        synchronized (this) {
            if (!finished) {
                errorPromises.add(callback);
                return self();
            }
        }
        if (state == STATE_ERROR) post(() -> callback.onPromise(error));
        return self();
    }

    public <T extends Process<Result, Error>> T failure(PromiseCallback<Throwable> callback) {
        synchronized (this) {
            if (!finished) {
                failurePromises.add(callback);
                return self();
            }
        }
        if (state == STATE_FAILED) post(() -> callback.onPromise(exception));
        return self();
    }

    /** Called back with the error or the failure cause, whichever ends the process. */
    public <T extends Process<Result, Error>> T catchException(PromiseCallback<Throwable> callback) {
        synchronized (this) {
            if (!finished) {
                exceptionPromises.add(callback);
                return self();
            }
        }
        if (state == STATE_ERROR || state == STATE_FAILED)
            post(() -> callback.onPromise(error != null ? error : exception));
        return self();
    }

    public <T extends Process<Result, Error>> T abortion(PromiseCallback<Void> callback) {
        synchronized (this) {
            if (!finished) {
                abortionPromises.add(callback);
                return self();
            }
        }
        if (state == STATE_ABORTED) post(() -> callback.onPromise(null));
        return self();
    }

    public <T extends Process<Result, Error>> T finish(PromiseCallback<Process> callback) {
        synchronized (this) {
            if (!finished) {
                finishPromises.add(callback);
                return self();
            }
        }
        post(() -> callback.onPromise(this));
        return self();
    }

    /** Called back with the process when it finishes, or when its state becomes one of the given states. */
    public <T extends Process<Result, Error>> T promise(PromiseCallback<Process> callback, int... states) {
        if (states.length == 0) return finish(callback);
        synchronized (this) {
            statePromises.add(new PromiseEntry<>(callback, states));
        }
        if (new PromiseEntry<>(callback, states).accepts(state)) post(() -> callback.onPromise(this));
        return self();
    }

    public <T extends Process<Result, Error>> T promise(Runnable runnable, int... states) {
        return promise(p -> runnable.run(), states);
    }

    @SuppressWarnings("unchecked")
    private <T extends Process<Result, Error>> T self() {
        return (T) this;
    }

    protected void notifySucceed(Result result) {
        this.result = result;
        end(STATE_SUCCESS);
    }

    protected void notifyError(Error error) {
        this.error = error;
        end(STATE_ERROR);
    }

    protected void notifyFailed(Throwable e) {
        this.exception = e;
        end(STATE_FAILED);
    }

    protected void notifyAborted() {
        end(STATE_ABORTED);
    }

    protected void notifyStateChanged(int state) {
        notifyStateChanged(state, false);
    }

    /** Moves to a state; a final state ends the process with that state. */
    protected void notifyStateChanged(int state, boolean finalState) {
        if (finalState) {
            end(state);
            return;
        }
        this.state = state;
        dispatchState(state);
    }

    private void dispatchState(int state) {
        List<PromiseEntry<Process>> entries;
        synchronized (this) {
            entries = new ArrayList<>(statePromises);
        }
        for (PromiseEntry<Process> e : entries) {
            if (e.accepts(state)) post(() -> e.callback.onPromise(this));
        }
    }

    private void end(int endState) {
        final List<PromiseEntry<Result>> thens;
        final List<PromiseCallback<Error>> errors;
        final List<PromiseCallback<Throwable>> failures, exceptions;
        final List<PromiseCallback<Void>> abortions;
        final List<PromiseCallback<Process>> finishes;
        synchronized (this) {
            if (finished) return;
            finished = true;
            running = false;
            state = endState;
            thens = new ArrayList<>(thenPromises);
            errors = new ArrayList<>(errorPromises);
            failures = new ArrayList<>(failurePromises);
            exceptions = new ArrayList<>(exceptionPromises);
            abortions = new ArrayList<>(abortionPromises);
            finishes = new ArrayList<>(finishPromises);
            thenPromises.clear();
            errorPromises.clear();
            failurePromises.clear();
            exceptionPromises.clear();
            abortionPromises.clear();
            finishPromises.clear();
        }
        if (manager != null) manager.onProcessFinished(this);
        switch (endState) {
            case STATE_SUCCESS:
                onSucceed(result);
                break;
            case STATE_ERROR:
                onError(error);
                break;
            case STATE_FAILED:
                onFailed(exception);
                break;
            case STATE_ABORTED:
                onAborted();
                break;
            default:
                break;
        }
        final Result r = result;
        final Error er = error;
        final Throwable ex = exception;
        post(() -> {
            for (ProcessCallback<Result, Error> c : callbacks) {
                switch (endState) {
                    case STATE_SUCCESS:
                        c.onSuccess(r);
                        break;
                    case STATE_ERROR:
                        c.onError(er);
                        break;
                    case STATE_FAILED:
                        c.onFail(ex);
                        break;
                    case STATE_ABORTED:
                        c.onAborted();
                        break;
                    default:
                        break;
                }
            }
            for (PromiseEntry<Result> e : thens) if (e.accepts(endState)) e.callback.onPromise(r);
            if (endState == STATE_ERROR) for (PromiseCallback<Error> c : errors) c.onPromise(er);
            if (endState == STATE_FAILED) for (PromiseCallback<Throwable> c : failures) c.onPromise(ex);
            if (endState == STATE_ERROR || endState == STATE_FAILED)
                for (PromiseCallback<Throwable> c : exceptions) c.onPromise(er != null ? er : ex);
            if (endState == STATE_ABORTED) for (PromiseCallback<Void> c : abortions) c.onPromise(null);
            for (ProcessCallback<Result, Error> c : callbacks) c.onFinished(endState);
            for (PromiseCallback<Process> c : finishes) c.onPromise(this);
        });
        dispatchState(endState);
    }

    /** Runs r on the main thread: at once when already there, else posted. */
    protected void post(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }
}
