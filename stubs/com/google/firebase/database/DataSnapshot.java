package com.google.firebase.database;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Firebase's DataSnapshot: an immutable copy of the value at a database location.
 */
public class DataSnapshot {
    private static final Gson gson = new Gson();
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return node != null;
    }

    public boolean hasChildren() {
        return node instanceof Map && !((Map<?, ?>) node).isEmpty();
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), Tree.get(node, Tree.split(path)));
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> out = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
                out.add(new DataSnapshot(ref.child(e.getKey().toString()), e.getValue()));
        }
        return out;
    }

    /** Texts, Longs, Doubles, Booleans, and HashMaps (or ArrayLists for children keyed 0..n) of them; null when absent. */
    public Object getValue() {
        return Tree.toPlain(node);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        if (node == null) return null;
        Object plain = Tree.toPlain(node);
        if (valueType.isInstance(plain)) return (T) plain;
        // Turns any value into its text, so a Long 5 becomes "5", while Firebase's own mapper
        // throws a DatabaseException for a value that is not a String.
        if (valueType == String.class) return (T) plain.toString();
        if (plain instanceof Number) {
            Number n = (Number) plain;
            if (valueType == Integer.class) return (T) Integer.valueOf(n.intValue());
            if (valueType == Long.class) return (T) Long.valueOf(n.longValue());
            if (valueType == Double.class) return (T) Double.valueOf(n.doubleValue());
            if (valueType == Float.class) return (T) Float.valueOf(n.floatValue());
        }
        if (valueType == Map.class && plain instanceof List) {
            Map<String, Object> m = new HashMap<>();
            List<?> l = (List<?>) plain;
            for (int i = 0; i < l.size(); i++) if (l.get(i) != null) m.put(String.valueOf(i), l.get(i));
            return (T) m;
        }
        try {
            // Gson fills beans from their fields, not through Firebase's mapper, so setters,
            // getters and annotations such as PropertyName are not used.
            return gson.fromJson(gson.toJsonTree(plain), valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value of type " + plain.getClass().getName() + " to " + valueType.getName(), e);
        }
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
