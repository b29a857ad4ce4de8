package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Firebase's DatabaseReference: a location of the database stand-in that can be read,
 * written, updated, removed and pushed to.
 */
public class DatabaseReference extends Query {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom random = new SecureRandom();
    private static long lastPushTime;
    private static final int[] lastRandom = new int[12];
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public FirebaseDatabase getDatabase() {
        return database;
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(database, new ArrayList<>(path.subList(0, path.size() - 1)));
    }

    public DatabaseReference getRoot() {
        return new DatabaseReference(database, new ArrayList<>());
    }

    public DatabaseReference child(String pathString) {
        List<String> p = new ArrayList<>(path);
        p.addAll(Tree.split(pathString));
        return new DatabaseReference(database, p);
    }

    /** A child with a new key that sorts after the keys pushed before it. */
    public DatabaseReference push() {
        return child(nextPushId());
    }

    public Task<Void> setValue(Object value) {
        database.write(path, Tree.fromUser(value));
        // The write lands in the local tree before this returns, so the task is already complete,
        // unlike Firebase, where it completes only once the server confirms the write.
        return done(null);
    }

    public void setValue(Object value, CompletionListener listener) {
        database.write(path, Tree.fromUser(value));
        complete(listener);
    }

    public Task<Void> updateChildren(Map<String, Object> children) {
        database.update(path, children);
        return done(null);
    }

    public void updateChildren(Map<String, Object> children, CompletionListener listener) {
        database.update(path, children);
        complete(listener);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public void removeValue(CompletionListener listener) {
        setValue(null, listener);
    }

    @Override
    public String toString() {
        // Prints "db:/" and the path, unlike Firebase, which prints the location's full database
        // URL.
        return "db:/" + String.join("/", path);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DatabaseReference && ((DatabaseReference) o).database == database && ((DatabaseReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    private void complete(CompletionListener listener) {
        // The listener always gets a null error, because nothing here can fail the way a rejected
        // Firebase write would.
        if (listener != null) handler.post(() -> listener.onComplete(null, this));
    }

    private static Task<Void> done(Void v) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(v);
        return source.getTask();
    }

    private static synchronized String nextPushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] chars = new char[20];
        for (int i = 7; i >= 0; i--) {
            chars[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) lastRandom[i] = random.nextInt(64);
        } else {
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63) lastRandom[i--] = 0;
            if (i >= 0) lastRandom[i]++;
        }
        for (int i = 0; i < 12; i++) chars[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(chars);
    }
}
