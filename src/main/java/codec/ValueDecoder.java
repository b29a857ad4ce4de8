package codec;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Turns a value into another (a key into a hint, a path into a package, a file into a yes/no).
 * An implementation overrides decode, or declares its own public one-argument decode... method
 * (decodeHint, decodePath...), which decode then calls.
 */
public interface ValueDecoder<I, O> {

    default O decode(I input) {
        for (Method method : getClass().getMethods()) {
            if (method.getParameterCount() != 1 || !method.getName().startsWith("decode")
                    || method.getName().equals("decode") || Modifier.isStatic(method.getModifiers()))
                continue;
            Class<?> type = method.getParameterTypes()[0];
            if (input == null ? type.isPrimitive() : !type.isInstance(input))
                continue;
            try {
                method.setAccessible(true);
                return (O) method.invoke(this, input);
            } catch (InvocationTargetException e) {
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
        throw new UnsupportedOperationException("No decode method for " + input);
    }
}
