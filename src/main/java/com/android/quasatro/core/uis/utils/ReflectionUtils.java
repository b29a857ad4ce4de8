package com.android.quasatro.core.uis.utils;

import java.lang.reflect.Field;

/**
 * Reads fields that a library keeps to itself (a toolbar's menu view, a sequence's current view).
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Reads the named field of target, declared on its class or on any superclass, whatever its
     * visibility.
     */
    public static Object getFieldValue(Object target, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        Field field = findField(target.getClass(), fieldName, true);
        if (field == null)
            throw new NoSuchFieldException(fieldName + " in " + target.getClass().getName());
        field.setAccessible(true);
        return field.get(target);
    }

    /**
     * @param forceAccess        makes a non-public field readable
     * @param searchSuperclasses also looks at the fields declared by the superclasses of target
     * @param nullIfMissing      returns null instead of throwing when no such field exists
     */
    public static Object readField(Object target, String fieldName, boolean forceAccess, boolean searchSuperclasses, boolean nullIfMissing) throws NoSuchFieldException, IllegalAccessException {
        Field field = findField(target.getClass(), fieldName, searchSuperclasses);
        if (field == null) {
            if (nullIfMissing)
                return null;
            throw new NoSuchFieldException(fieldName + " in " + target.getClass().getName());
        }
        if (forceAccess)
            field.setAccessible(true);
        return field.get(target);
    }

    private static Field findField(Class<?> type, String fieldName, boolean searchSuperclasses) {
        for (Class<?> c = type; c != null; c = searchSuperclasses ? c.getSuperclass() : null) {
            try {
                return c.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }
}
