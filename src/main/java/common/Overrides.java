/*
 * Lets an interface offer several names for one step and send each default to whichever name the
 * object's class really overrides, found by reflection among public methods.
 */
package common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls, among several names of one interface step, the one that the object's class implements.
 */
public final class Overrides {
    private Overrides() {
    }

    public static Object call(Object target, Class<?> iface, String[] names, Class<?>[] params, Object[] args, Object fallback) {
        for (String name : names) {
            try {
                Method method = target.getClass().getMethod(name, params);
                // The interface's own declaration and any default are skipped, so a default that
                // calls back here never invokes itself; only a class override runs.
                if (method.getDeclaringClass() == iface || method.isDefault())
                    continue;
                method.setAccessible(true);
                return method.invoke(target, args);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                // not implemented under this name
            } catch (InvocationTargetException e) {
                // An unchecked exception from the invoked method is rethrown as it is; a checked
                // one comes out wrapped in a RuntimeException.
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                if (cause instanceof Error)
                    throw (Error) cause;
                throw new RuntimeException(cause);
            }
        }
        // Reached when no name has a class override.
        return fallback;
    }
}
