package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Firebase's Query: a location of the database stand-in, optionally ordered by a child,
 * filtered to one value and limited in count.
 */
public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderByChild;
    final boolean hasEqualTo;
    final Object equalTo;
    final int limitFirst, limitLast;

    Query(FirebaseDatabase database, List<String> path) {
        this(database, path, null, false, null, 0, 0);
    }

    private Query(FirebaseDatabase database, List<String> path, String orderByChild, boolean hasEqualTo, Object equalTo, int limitFirst, int limitLast) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.hasEqualTo = hasEqualTo;
        this.equalTo = equalTo;
        this.limitFirst = limitFirst;
        this.limitLast = limitLast;
    }

    public com.google.firebase.database.core.Repo getRepo() {
        return new com.google.firebase.database.core.Repo();
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    /**
     * A second ordering call simply replaces the first, unlike Firebase, which throws when a query
     * is already ordered.
     */
    public Query orderByChild(String child) {
        return new Query(database, path, child, hasEqualTo, equalTo, limitFirst, limitLast);
    }

    public Query orderByKey() {
        return new Query(database, path, null, hasEqualTo, equalTo, limitFirst, limitLast);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, true, value, limitFirst, limitLast);
    }

    public Query equalTo(double value) {
        return new Query(database, path, orderByChild, true, value, limitFirst, limitLast);
    }

    public Query equalTo(boolean value) {
        return new Query(database, path, orderByChild, true, value, limitFirst, limitLast);
    }

    public Query limitToFirst(int limit) {
        // A limit replaces any earlier one, and 0 means no limit. Firebase instead throws on a
        // second limit and on a limit that is not positive.
        return new Query(database, path, orderByChild, hasEqualTo, equalTo, limit, 0);
    }

    public Query limitToLast(int limit) {
        return new Query(database, path, orderByChild, hasEqualTo, equalTo, 0, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addRegistration(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addRegistration(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeRegistration(this, listener);
    }

    /**
     * Reads the local tree synchronously, unlike Firebase, which fetches the value from the server
     * when it can.
     */
    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        source.setResult(snapshot());
        return source.getTask();
    }

    boolean samePath(Query other) {
        return other != null && path.equals(other.path);
    }

    DataSnapshot snapshot() {
        Object node = database.read(path);
        if (!(node instanceof Map) || (orderByChild == null && !hasEqualTo && limitFirst == 0 && limitLast == 0))
            return new DataSnapshot(getRef(), node);
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
            entries.add(new java.util.AbstractMap.SimpleEntry<>(e.getKey().toString(), e.getValue()));
        if (orderByChild != null)
            entries.sort((a, b) -> {
                int c = Tree.compare(Tree.get(a.getValue(), Tree.split(orderByChild)), Tree.get(b.getValue(), Tree.split(orderByChild)));
                return c != 0 ? c : a.getKey().compareTo(b.getKey());
            });
        if (hasEqualTo) {
            Object wanted = equalTo instanceof Number ? (Object) ((Number) equalTo).doubleValue() : equalTo;
            entries.removeIf(e -> {
                Object v = orderByChild != null ? Tree.get(e.getValue(), Tree.split(orderByChild)) : e.getKey();
                if (v instanceof Number && wanted instanceof Double) return ((Number) v).doubleValue() != (Double) wanted;
                return v == null || !v.equals(wanted);
            });
        }
        if (limitFirst > 0 && entries.size() > limitFirst) entries = new ArrayList<>(entries.subList(0, limitFirst));
        if (limitLast > 0 && entries.size() > limitLast) entries = new ArrayList<>(entries.subList(entries.size() - limitLast, entries.size()));
        LinkedHashMap<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) result.put(e.getKey(), e.getValue());
        return new DataSnapshot(getRef(), result.isEmpty() ? null : result);
    }
}
