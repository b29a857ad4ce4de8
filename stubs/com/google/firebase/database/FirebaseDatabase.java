package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Firebase's realtime FirebaseDatabase: one JSON tree per FirebaseApp, kept in memory
 * and in a file in the app's files folder. It starts empty. Reads, writes and value listeners work
 * on that tree; listeners are called on the main thread.
 */
public class FirebaseDatabase {
    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();

    private final FirebaseApp app;
    private final File file;
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        boolean delivered;
        Object lastValue;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
        String name = app.getName().replaceAll("[^A-Za-z0-9._-]", "_");
        this.file = new File(app.getApplicationContext().getFilesDir(), "firebase-database-" + name + ".json");
        this.root = load(file);
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        synchronized (instances) {
            FirebaseDatabase db = instances.get(app.getName());
            if (db == null) {
                db = new FirebaseDatabase(app);
                instances.put(app.getName(), db);
            }
            return db;
        }
    }

    public static FirebaseDatabase getInstance(String url) {
        return getInstance();
    }

    public FirebaseApp getApp() {
        return app;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, Tree.split(path));
    }

    public void setPersistenceEnabled(boolean enabled) {
    }

    public void goOnline() {
    }

    public void goOffline() {
    }

    synchronized Object read(List<String> path) {
        return Tree.get(root, path);
    }

    void write(List<String> path, Object node) {
        synchronized (this) {
            root = Tree.set(root, path, node);
            save();
        }
        changed(path);
    }

    void update(List<String> path, Map<String, Object> children) {
        List<List<String>> changedPaths = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Object> e : children.entrySet()) {
                List<String> p = new ArrayList<>(path);
                p.addAll(Tree.split(e.getKey()));
                root = Tree.set(root, p, Tree.fromUser(e.getValue()));
                changedPaths.add(p);
            }
            save();
        }
        if (changedPaths.isEmpty()) return;
        changed(path);
    }

    void addRegistration(Query query, ValueEventListener listener, boolean once) {
        Registration r = new Registration(query, listener, once);
        synchronized (this) {
            registrations.add(r);
        }
        handler.post(() -> deliver(r));
    }

    synchronized void removeRegistration(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.samePath(query));
    }

    private void changed(List<String> path) {
        List<Registration> affected = new ArrayList<>();
        synchronized (this) {
            for (Registration r : registrations) {
                if (related(r.query.path, path)) affected.add(r);
            }
        }
        for (Registration r : affected) handler.post(() -> deliver(r));
    }

    /** A value listener hears the first value, then each change of it (not writes that keep it). */
    private void deliver(Registration r) {
        DataSnapshot snapshot = r.query.snapshot();
        Object value = snapshot.getValue();
        synchronized (this) {
            if (!registrations.contains(r)) return;
            if (r.once) registrations.remove(r);
            else if (r.delivered && java.util.Objects.equals(value, r.lastValue)) return;
            r.delivered = true;
            r.lastValue = value;
        }
        r.listener.onDataChange(snapshot);
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    private void save() {
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(Tree.toJson(root).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            return;
        }
        if (!tmp.renameTo(file)) tmp.delete();
    }

    private static Object load(File file) {
        if (!file.exists()) return null;
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int off = 0, n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) off += n;
            return Tree.parseJson(new String(data, 0, off, StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }
}
