package com.google.firebase;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Firebase's FirebaseApp: named app instances holding a context and options. The default
 * app starts by itself on first use, with the running Application and empty options.
 */
public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> apps = new LinkedHashMap<>();

    private final Context applicationContext;
    private final FirebaseOptions options;
    private final String name;

    private FirebaseApp(Context context, FirebaseOptions options, String name) {
        this.applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.options = options;
        this.name = name;
    }

    public static FirebaseApp initializeApp(Context context) {
        synchronized (apps) {
            FirebaseApp app = apps.get(DEFAULT_APP_NAME);
            // When no default app exists, this builds one with empty options, while Firebase reads
            // the options from the app's resources and returns null when they are missing.
            return app != null ? app : initializeApp(context, new FirebaseOptions.Builder().build(), DEFAULT_APP_NAME);
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (apps) {
            if (apps.containsKey(name)) throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
            FirebaseApp app = new FirebaseApp(context, options, name);
            apps.put(name, app);
            return app;
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (apps) {
            FirebaseApp app = apps.get(DEFAULT_APP_NAME);
            if (app != null) return app;
            // Firebase throws here when no default app exists, while this stub starts one from the
            // running Application found through ActivityThread and throws only if that lookup
            // fails.
            Application application = currentApplication();
            if (application == null) throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            return initializeApp(application);
        }
    }

    public static FirebaseApp getInstance(String name) {
        synchronized (apps) {
            if (DEFAULT_APP_NAME.equals(name)) return getInstance();
            FirebaseApp app = apps.get(name);
            if (app == null) throw new IllegalStateException("FirebaseApp with name " + name + " doesn't exist.");
            return app;
        }
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (apps) {
            return new ArrayList<>(apps.values());
        }
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public boolean isDefaultApp() {
        return DEFAULT_APP_NAME.equals(name);
    }

    public void delete() {
        synchronized (apps) {
            // Only removes the app from the registry, so its getters keep working afterwards,
            // while a deleted Firebase app throws IllegalStateException from them.
            apps.remove(name);
        }
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
