package com.solrozo.qcm.monetizations.app.engines;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes an object's own fields, superclass fields first, into a map keyed by field name.
 */
abstract class ObjectUtils {

    static Map toMap(Object object) throws IllegalAccessException {
        return toMap(object, true, null, false);
    }

    /**
     * recursive turns nested MapConvertible values into maps; excluded names fields to leave out;
     * omitNulls leaves out fields whose value is null.
     */
    static Map toMap(Object object, boolean recursive, Collection<String> excluded, boolean omitNulls) throws IllegalAccessException {
        Map<String, Object> map = new LinkedHashMap<>();
        List<Class> types = new ArrayList<>();
        for (Class type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass())
            types.add(0, type);
        for (Class type : types) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                    continue;
                if (excluded != null && excluded.contains(field.getName()))
                    continue;
                field.setAccessible(true);
                Object value = field.get(object);
                if (value == null && omitNulls)
                    continue;
                if (recursive && value instanceof MapConvertible)
                    value = ((MapConvertible) value).toMap();
                map.put(field.getName(), value);
            }
        }
        return map;
    }
}
