package toolkit;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Reads the type arguments that a class gives to the generic types it extends or implements.
 */
public class GenericTypeUtils {

    /**
     * The class's supertypes are walked breadth first (superclass, then interfaces, then theirs);
     * typeIndex picks one of the parameterized supertypes met, argIndex one of its arguments.
     * Throws IllegalArgumentException when there is no such argument or it is not a class.
     */
    public static Class<?> getTypeArgument(Class<?> type, int typeIndex, int argIndex) {
        List<ParameterizedType> found = new ArrayList<>();
        Deque<Type> queue = new ArrayDeque<>();
        queue.add(type);
        while (!queue.isEmpty()) {
            Type current = queue.poll();
            Class<?> raw;
            if (current instanceof ParameterizedType) {
                found.add((ParameterizedType) current);
                raw = (Class<?>) ((ParameterizedType) current).getRawType();
            } else if (current instanceof Class) {
                raw = (Class<?>) current;
            } else {
                continue;
            }
            if (raw.getGenericSuperclass() != null)
                queue.add(raw.getGenericSuperclass());
            for (Type itf : raw.getGenericInterfaces())
                queue.add(itf);
        }
        if (typeIndex >= found.size())
            throw new IllegalArgumentException("No generic supertype at " + typeIndex + " for " + type);
        Type[] args = found.get(typeIndex).getActualTypeArguments();
        if (argIndex >= args.length || !(args[argIndex] instanceof Class))
            throw new IllegalArgumentException("No class argument at " + argIndex + " for " + found.get(typeIndex));
        return (Class<?>) args[argIndex];
    }
}
