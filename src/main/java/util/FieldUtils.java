package util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the declared fields of a class, those of its superclasses when inherited is set, and static ones only when
 * statics is set.
 */
public final class FieldUtils {
    private FieldUtils() {
    }

    public static List<Field> getFields(Class<?> type, boolean inherited, boolean statics) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = inherited ? c.getSuperclass() : null) {
            for (Field field : c.getDeclaredFields()) {
                if (!field.isSynthetic() && (statics || !Modifier.isStatic(field.getModifiers())))
                    fields.add(field);
            }
        }
        return fields;
    }
}
