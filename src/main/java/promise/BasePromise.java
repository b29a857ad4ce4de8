package promise;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Body of Promise: the listener view of an asynchronous outcome. The code names each listener kind under several
 * names; within a kind the names call one another in a ring, so an implementation overrides one
 * name per kind and every other name reaches it.
 */
public interface BasePromise<T> {
    int STATE_PENDING = 0;
    int STATE_RUNNING = 1;
    int STATE_SUCCESS = 0xff;
    int STATE_FAILED = 0x6f;
    int STATE_CANCELED = 0x5f;

    interface PromiseCallback<T> {
        void onPromise(T t);
    }

    /**
     * The type of value that a callback declares it takes: the type argument of its callback
     * interface, or else the parameter of its own one-argument handler (onResult, handle...), a
     * public one before a private helper; null for a lambda or a callback that declares none.
     */
    static Class<?> valueType(Object callback) {
        if (callback == null || callback.getClass().isSynthetic())
            return null;
        for (Class<?> c = callback.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType
                        && PromiseCallback.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
                    Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                    if (arg instanceof ParameterizedType)
                        arg = ((ParameterizedType) arg).getRawType();
                    if (arg instanceof Class && arg != Object.class)
                        return (Class<?>) arg;
                }
            }
            Class<?> helper = null;
            for (Method m : c.getDeclaredMethods())
                if (m.getParameterCount() == 1 && !m.isBridge() && !m.isSynthetic() && !Modifier.isStatic(m.getModifiers())
                        && !m.getName().equals("onPromise") && m.getParameterTypes()[0] != Object.class) {
                    if (Modifier.isPublic(m.getModifiers()))
                        return m.getParameterTypes()[0];
                    if (helper == null)
                        helper = m.getParameterTypes()[0];
                }
            if (helper != null)
                return helper;
        }
        return null;
    }

    /**
     * The value for a callback: the given one, unless the callback declares a type that it is
     * not; then the first other candidate of that type, or null for Void.
     */
    static Object fit(Object callback, Object value, Object... others) {
        Class<?> type = valueType(callback);
        if (type == null || (value != null && type.isInstance(value)))
            return value;
        if (type == Void.class)
            return null;
        for (Object other : others)
            if (other != null && type.isInstance(other))
                return other;
        return value;
    }

    /**
     * True for a callback that declares it takes the outcome (a Result) rather than the value.
     */
    static boolean takesResult(Object callback) {
        Class<?> type = valueType(callback);
        return type != null && Result.class.isAssignableFrom(type);
    }

    /**
     * Callback whose handler the caller names freely (onResult, handle, handleSuccess...): the
     * value goes to a public one-argument method of the implementation that accepts it, one named
     * on... or handle... first.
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
                    // A handler name (on..., handle...) wins over any other one-argument method.
                    boolean handler = m.getName().startsWith("on") || m.getName().startsWith("handle");
                    if (target == null || handler) {
                        target = m;
                        if (handler)
                            break;
                    }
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

    /**
     * The outcome of a settled promise; it is also that settled promise, so its listeners are
     * called at once.
     */
    class PromiseResult<T> implements Result<T>, Promise<T> {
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
        public boolean cancel() {
            return false;
        }

        @Override
        public boolean isCompleted() {
            return true;
        }

        @Override
        public boolean isCanceled() {
            return state == STATE_CANCELED;
        }

        @Override
        public boolean removeCallback(PromiseCallback callback) {
            return false;
        }

        @Override
        public Promise<T> onSuccess(PromiseCallback<T> callback) {
            if (callback != null && isSuccess())
                callback.onPromise(value);
            return this;
        }

        @Override
        public Promise<T> onError(PromiseCallback<Throwable> callback) {
            if (callback != null && error != null)
                callback.onPromise(error);
            return this;
        }

        @Override
        public Promise<T> onComplete(PromiseCallback<? super PromiseResult<T>> callback) {
            if (callback != null)
                callback.onPromise(this);
            return this;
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

        public <V> V get(int index) {
            return (V) (index >= 0 && index < args.length ? args[index] : null);
        }

        public <V> V getArg(int index) {
            return get(index);
        }

        public <V> V getArgument(int index) {
            return get(index);
        }

        public <V> V getParameter(int index) {
            return get(index);
        }

        public <V> V getObject(int index) {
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

        public int argumentCount() {
            return args.length;
        }

        public <V> V getArgument(int index, Class<V> type) {
            return getObject(index, type);
        }

        /**
         * The argument when it is of the given type, defValue otherwise.
         */
        public <V> V getArgumentOrDefault(int index, Class<V> type, V defValue) {
            V value = getObject(index, type);
            return value != null ? value : defValue;
        }

        public double getDouble(int index) {
            Object value = get(index);
            return value instanceof Number ? ((Number) value).doubleValue() : 0d;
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

    // outcome, read through a listener that a settled promise calls at once

    /**
     * The value of a resolved promise, null otherwise.
     */
    default T getResult() {
        Object[] box = new Object[1];
        PromiseCallback<T> probe = value -> box[0] = value;
        onSuccess(probe);
        removeCallback(probe);
        return (T) box[0];
    }

    default Throwable getError() {
        Throwable[] box = new Throwable[1];
        PromiseCallback<Throwable> probe = error -> box[0] = error;
        onError(probe);
        removeCallback(probe);
        return box[0];
    }

    /**
     * STATE_SUCCESS, STATE_FAILED, STATE_CANCELED (or another end state), STATE_PENDING while
     * pending.
     */
    default int getState() {
        if (isCanceled())
            return STATE_CANCELED;
        int[] box = {STATE_PENDING};
        PromiseCallback<PromiseResult<T>> probe = result -> box[0] = result.getState();
        onComplete(probe);
        removeCallback(probe);
        return box[0];
    }

    default boolean isSuccess() {
        return isCompleted() && !isCanceled() && getError() == null && getState() != STATE_FAILED;
    }

    default boolean isSuccessful() {
        return isSuccess();
    }

    default boolean isSucceeded() {
        return isSuccess();
    }

    default boolean isFailed() {
        return isCompleted() && !isCanceled() && !isSuccess();
    }

    default boolean isResolved() {
        return isSuccess();
    }

    default boolean isRejected() {
        return isFailed();
    }

    default boolean hasFailed() {
        return isFailed();
    }

    // success listeners

    default Promise<T> addLoadListener(PromiseCallback<T> callback) {
        return onSuccess(callback);
    }

    /**
     * Called with null when the promise resolves with nothing: null or an empty collection.
     */
    default Promise<T> onEmpty(PromiseCallback<Void> callback) {
        return onSuccess(value -> {
            if (value == null || (value instanceof java.util.Collection && ((java.util.Collection) value).isEmpty()))
                callback.onPromise(null);
        });
    }

    default Promise<T> onSuccess(PromiseCallback<T> callback) {
        return onResolved(callback);
    }

    default Promise<T> onResolved(PromiseCallback<T> callback) {
        return done(callback);
    }

    /**
     * A callback that declares it takes the outcome (a Result) is a completion listener; any
     * other gets the value on success.
     */
    default Promise<T> then(PromiseCallback<T> callback) {
        if (takesResult(callback))
            return onComplete((PromiseCallback) callback);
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
        return onComplete(callback);
    }

    /**
     * A callback given as a PromiseCallback gets the value on success, or the outcome when it
     * declares that type; a lambda written in the call (a Done) gets the outcome however the
     * promise ends.
     */
    default Promise<T> whenDone(PromiseCallback callback) {
        return takesResult(callback) ? onComplete(callback) : onSuccess(callback);
    }

    default Promise<T> whenDone(Done callback) {
        return onComplete(callback);
    }

    interface Done<T> extends PromiseCallback<T> {
    }

    default Promise<T> whenComplete(PromiseCallback<? super PromiseResult<T>> callback) {
        return onComplete(callback);
    }

    default Promise<T> onDone(PromiseCallback<? super PromiseResult<T>> callback) {
        return onComplete(callback);
    }

    default Promise<T> subscribe(PromiseCallback<? super PromiseResult<T>> callback) {
        return onComplete(callback);
    }

    default Promise<T> complete(PromiseCallback<? super PromiseResult<T>> callback) {
        return onComplete(callback);
    }

    default Promise<T> addListener(PromiseCallback<? super PromiseResult<T>> callback) {
        return onComplete(callback);
    }

    // finally listeners, given the PromiseResult (also a settled promise); one that declares
    // another type gets this promise, or null for Void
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
            return (Promise<T>) this;
        return onComplete(result -> callback.onPromise(fit(callback, result, this)));
    }

    // cancel listeners
    default Promise<T> onCancel(PromiseCallback<Void> callback) {
        return onCancelled(callback);
    }

    default Promise<T> onCancelled(PromiseCallback<Void> callback) {
        return onAborted(callback);
    }

    default Promise<T> whenCancelled(PromiseCallback<Void> callback) {
        return onCancelled(callback);
    }

    /**
     * The callback is given this promise when it ends with the given state.
     */
    default Promise<T> onTimeout(PromiseCallback callback, int state) {
        return onComplete(result -> {
            if (result != null && result.getState() == state)
                callback.onPromise(this);
        });
    }

    default Promise<T> abort(PromiseCallback<Void> callback) {
        return onCancelled(callback);
    }

    default Promise<T> onAborted(PromiseCallback<Void> callback) {
        return addCancelledListener(callback);
    }

    default Promise<T> addCancelledListener(PromiseCallback<Void> callback) {
        if (callback == null)
            return (Promise<T>) this;
        return onComplete(result -> {
            if (result != null && result.getState() == STATE_CANCELED)
                callback.onPromise(null);
        });
    }
}
