package promise;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Listener view of an asynchronous outcome. The code names each listener kind under several
 * names; within a kind the names call one another in a ring, so an implementation overrides one
 * name per kind and every other name reaches it.
 */
public interface Promise<T> {
    int STATE_PENDING = 0;
    int STATE_RUNNING = 1;
    int STATE_SUCCESS = 0xff;
    int STATE_FAILED = 0x6f;
    int STATE_CANCELED = 0x5f;

    interface PromiseCallback<T> {
        void onPromise(T t);
    }

    /**
     * Callback whose handler the caller names freely (onResult, handle, handleSuccess...): the
     * value goes to the one public one-argument method of the implementation that accepts it.
     */
    interface Callback<T> extends PromiseCallback<T> {
        @Override
        default void onPromise(T t) {
            Method target = null;
            for (Method m : getClass().getMethods()) {
                if (m.getParameterCount() != 1 || Modifier.isStatic(m.getModifiers())
                        || m.getDeclaringClass().isInterface() || m.getDeclaringClass() == Object.class)
                    continue;
                Class<?> type = m.getParameterTypes()[0];
                if (t == null ? !type.isPrimitive() : wrap(type).isInstance(t)) {
                    target = m;
                    break;
                }
            }
            if (target == null)
                return;
            try {
                target.setAccessible(true);
                target.invoke(this, t);
            } catch (java.lang.reflect.InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                if (cause instanceof Error)
                    throw (Error) cause;
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        private static Class<?> wrap(Class<?> type) {
            if (!type.isPrimitive())
                return type;
            if (type == int.class) return Integer.class;
            if (type == long.class) return Long.class;
            if (type == boolean.class) return Boolean.class;
            if (type == double.class) return Double.class;
            if (type == float.class) return Float.class;
            if (type == short.class) return Short.class;
            if (type == byte.class) return Byte.class;
            return Character.class;
        }
    }

    interface Result<T> {
        T getValue();

        Throwable getError();

        int getState();
    }

    class PromiseResult<T> implements Result<T> {
        final T value;
        final Throwable error;
        final int state;

        public PromiseResult(T value, Throwable error, int state) {
            this.value = value;
            this.error = error;
            this.state = state;
        }

        public T getValue() {
            return value;
        }

        public T getResult() {
            return value;
        }

        public T getPayload() {
            return value;
        }

        public Throwable getError() {
            return error;
        }

        public int getState() {
            return state;
        }

        public int getStatus() {
            return state;
        }

        public int getCode() {
            return state;
        }

        public boolean isSuccess() {
            return error == null && state != STATE_CANCELED && state != STATE_FAILED;
        }

        public boolean isEmpty() {
            return value == null;
        }

        @Override
        public String toString() {
            return "PromiseResult{value=" + value + ", error=" + error + ", state=" + state + "}";
        }
    }

    /**
     * The arguments a task was started with, read by position.
     */
    class TaskContext {
        final Object[] args;

        public TaskContext(Object... args) {
            this.args = args == null ? new Object[0] : args;
        }

        public Object get(int index) {
            return index >= 0 && index < args.length ? args[index] : null;
        }

        public Object getArg(int index) {
            return get(index);
        }

        public Object getArgument(int index) {
            return get(index);
        }

        public Object getParameter(int index) {
            return get(index);
        }

        public <V> V getObject(int index, Class<V> type) {
            Object value = get(index);
            return type.isInstance(value) ? type.cast(value) : null;
        }

        public <V> V getTypedArgument(int index, Class<V> type) {
            return getObject(index, type);
        }

        public <V> V getAs(int index, Class<V> type) {
            return getObject(index, type);
        }

        public String getString(int index) {
            Object value = get(index);
            return value == null ? null : String.valueOf(value);
        }

        public String getStringArg(int index) {
            return getString(index);
        }

        public int getInt(int index) {
            Object value = get(index);
            return value instanceof Number ? ((Number) value).intValue() : 0;
        }

        public long getLong(int index) {
            Object value = get(index);
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        }

        public boolean getBoolean(int index) {
            Object value = get(index);
            return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(String.valueOf(value));
        }

        public boolean getBooleanArg(int index) {
            return getBoolean(index);
        }

        public boolean has(int index) {
            return get(index) != null;
        }

        public boolean hasArg(int index) {
            return has(index);
        }

        public boolean hasArgument(int index) {
            return has(index);
        }

        public boolean hasInt(int index) {
            return get(index) instanceof Integer;
        }

        public int length() {
            return args.length;
        }

        public int size() {
            return args.length;
        }

        public int argCount() {
            return args.length;
        }

        public int getArgumentCount() {
            return args.length;
        }

        public Object[] getArguments() {
            return args.clone();
        }
    }

    boolean cancel();

    // state queries: completed
    default boolean isCompleted() {
        return isDone();
    }

    default boolean isDone() {
        return isSettled();
    }

    default boolean isSettled() {
        return isCompleted();
    }

    default boolean isRunning() {
        return !isCompleted();
    }

    // cancelled
    default boolean isCanceled() {
        return isCancelled();
    }

    default boolean isCancelled() {
        return isCanceled();
    }

    default boolean removeCallback(PromiseCallback callback) {
        return removeListener(callback);
    }

    default boolean removeListener(PromiseCallback callback) {
        return removeCallback(callback);
    }

    // success listeners
    default Promise<T> onSuccess(PromiseCallback<T> callback) {
        return onResolved(callback);
    }

    default Promise<T> onResolved(PromiseCallback<T> callback) {
        return then(callback);
    }

    default Promise<T> then(PromiseCallback<T> callback) {
        return done(callback);
    }

    default Promise<T> done(PromiseCallback<T> callback) {
        return whenResolved(callback);
    }

    default Promise<T> whenResolved(PromiseCallback<T> callback) {
        return whenSucceeded(callback);
    }

    default Promise<T> whenSucceeded(PromiseCallback<T> callback) {
        return onResult(callback);
    }

    default Promise<T> onResult(PromiseCallback<T> callback) {
        return onSuccess(callback);
    }

    // error listeners
    default Promise<T> onError(PromiseCallback<Throwable> callback) {
        return onFailure(callback);
    }

    default Promise<T> onFailure(PromiseCallback<Throwable> callback) {
        return onRejected(callback);
    }

    default Promise<T> onRejected(PromiseCallback<Throwable> callback) {
        return catchError(callback);
    }

    default Promise<T> catchError(PromiseCallback<Throwable> callback) {
        return error(callback);
    }

    default Promise<T> error(PromiseCallback<Throwable> callback) {
        return fail(callback);
    }

    default Promise<T> fail(PromiseCallback<Throwable> callback) {
        return catchException(callback);
    }

    default Promise<T> catchException(PromiseCallback<Throwable> callback) {
        return catchFailure(callback);
    }

    default Promise<T> catchFailure(PromiseCallback<Throwable> callback) {
        return onFault(callback);
    }

    default Promise<T> onFault(PromiseCallback<Throwable> callback) {
        return onException(callback);
    }

    default Promise<T> onException(PromiseCallback<Throwable> callback) {
        return onError(callback);
    }

    // completion listeners, given a PromiseResult
    default Promise<T> onComplete(PromiseCallback<? super PromiseResult<T>> callback) {
        return onSettled(callback);
    }

    default Promise<T> onSettled(PromiseCallback<? super PromiseResult<T>> callback) {
        return whenDone(callback);
    }

    default Promise<T> whenDone(PromiseCallback<? super PromiseResult<T>> callback) {
        return whenComplete(callback);
    }

    default Promise<T> whenComplete(PromiseCallback<? super PromiseResult<T>> callback) {
        return onDone(callback);
    }

    default Promise<T> onDone(PromiseCallback<? super PromiseResult<T>> callback) {
        return onComplete(callback);
    }

    // finally listeners: a Callback gets this promise, a PromiseCallback gets nothing
    default Promise<T> onFinally(PromiseCallback callback) {
        return always(callback);
    }

    default Promise<T> always(PromiseCallback callback) {
        return onFinish(callback);
    }

    default Promise<T> onFinish(PromiseCallback callback) {
        return onFinished(callback);
    }

    default Promise<T> onFinished(PromiseCallback callback) {
        if (callback == null)
            return this;
        return onComplete(result -> callback.onPromise(callback instanceof Callback ? this : null));
    }

    // cancel listeners
    default Promise<T> onCancel(PromiseCallback<Void> callback) {
        return onCancelled(callback);
    }

    default Promise<T> onCancelled(PromiseCallback<Void> callback) {
        return addCancelledListener(callback);
    }

    default Promise<T> addCancelledListener(PromiseCallback<Void> callback) {
        if (callback == null)
            return this;
        return onComplete(result -> {
            if (result != null && result.getState() == STATE_CANCELED)
                callback.onPromise(null);
        });
    }
}
