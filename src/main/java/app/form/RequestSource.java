package app.form;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;

/**
 * The values of a form by field name. It can be read from the fields of an object and written back
 * into a new object of a class.
 */
public class RequestSource extends LinkedHashMap<String, Object> {

    /**
     * Every instance field of the object's class and its superclasses, by name; a field of a
     * subclass hides one of the same name in a superclass.
     */
    public static RequestSource fromObject(Object object) {
        RequestSource source = new RequestSource();
        if (object == null)
            return source;
        for (Field field : fieldsOf(object.getClass())) {
            if (source.containsKey(field.getName()))
                continue;
            try {
                field.setAccessible(true);
                source.put(field.getName(), field.get(object));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return source;
    }

    /**
     * The instance fields of the class, then those of its superclasses, up to Object.
     */
    static java.util.List<Field> fieldsOf(Class clz) {
        java.util.List<Field> fields = new java.util.ArrayList<>();
        for (Class c = clz; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic())
                    continue;
                fields.add(field);
            }
        }
        return fields;
    }

    /**
     * A new instance of the class (through its no-argument constructor) whose fields named like a
     * key take the key's value, converted from text when the field is a number or a boolean.
     */
    public Object toObject(Class clz) throws Exception {
        java.lang.reflect.Constructor constructor = clz.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object object = constructor.newInstance();
        java.util.Set<String> done = new java.util.HashSet<>();
        for (Field field : fieldsOf(clz)) {
            if (!containsKey(field.getName()) || !done.add(field.getName()))
                continue;
            Object value = convert(get(field.getName()), field.getType());
            if (value == null && field.getType().isPrimitive())
                continue;
            field.setAccessible(true);
            field.set(object, value);
        }
        return object;
    }

    static Object convert(Object value, Class type) {
        if (value == null || type.isInstance(value))
            return value;
        String text = String.valueOf(value).trim();
        if (type == String.class || type == CharSequence.class)
            return String.valueOf(value);
        if (text.isEmpty())
            return null;
        if (type == boolean.class || type == Boolean.class)
            return Boolean.parseBoolean(text);
        if (type == int.class || type == Integer.class)
            return Integer.parseInt(text);
        if (type == long.class || type == Long.class)
            return Long.parseLong(text);
        if (type == float.class || type == Float.class)
            return Float.parseFloat(text);
        if (type == double.class || type == Double.class)
            return Double.parseDouble(text);
        if (type == short.class || type == Short.class)
            return Short.parseShort(text);
        if (type == byte.class || type == Byte.class)
            return Byte.parseByte(text);
        if (type == char.class || type == Character.class)
            return text.charAt(0);
        if (type.isEnum())
            return Enum.valueOf(type, text);
        return value;
    }
}
