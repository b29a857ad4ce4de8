package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for Firebase's FirebaseRemoteConfig: there is no config server here, so fetches fail
 * and every value read is the default the app set (or the type's empty value).
 */
public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";
    public static final long DEFAULT_VALUE_FOR_LONG = 0L;
    public static final double DEFAULT_VALUE_FOR_DOUBLE = 0D;
    public static final boolean DEFAULT_VALUE_FOR_BOOLEAN = false;
    private static final Map<String, FirebaseRemoteConfig> instances = new HashMap<>();

    private final FirebaseApp app;
    private final Map<String, String> defaults = new HashMap<>();
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    private FirebaseRemoteConfig(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseRemoteConfig getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static FirebaseRemoteConfig getInstance(FirebaseApp app) {
        synchronized (instances) {
            FirebaseRemoteConfig c = instances.get(app.getName());
            if (c == null) instances.put(app.getName(), c = new FirebaseRemoteConfig(app));
            return c;
        }
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
        return done(null);
    }

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }

    /** No fetch ever reaches a server here. */
    public FirebaseRemoteConfigInfo getInfo() {
        final FirebaseRemoteConfigSettings current = settings;
        return new FirebaseRemoteConfigInfo() {
            @Override
            public long getFetchTimeMillis() {
                return -1;
            }

            @Override
            public int getLastFetchStatus() {
                return LAST_FETCH_STATUS_NO_FETCH_YET;
            }

            @Override
            public FirebaseRemoteConfigSettings getConfigSettings() {
                return current;
            }
        };
    }

    public Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        synchronized (this.defaults) {
            for (Map.Entry<String, Object> e : defaults.entrySet())
                this.defaults.put(e.getKey(), e.getValue() == null ? null : e.getValue().toString());
        }
        return done(null);
    }

    /** Reads a defaults XML resource: entries of key/value pairs. */
    public Task<Void> setDefaultsAsync(int resourceId) {
        Map<String, Object> read = new HashMap<>();
        try (XmlResourceParser parser = app.getApplicationContext().getResources().getXml(resourceId)) {
            String tag = null, key = null, value = null;
            for (int ev = parser.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG) tag = parser.getName();
                else if (ev == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) key = parser.getText();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (ev == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        read.put(key, value);
                        key = value = null;
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            TaskCompletionSource<Void> failed = new TaskCompletionSource<>();
            failed.setException(e);
            return failed.getTask();
        }
        return setDefaultsAsync(read);
    }

    /** No config server is reachable here, so a fetch fails as the real one fails offline. */
    public Task<Boolean> fetchAndActivate() {
        return unreachable();
    }

    public Task<Void> fetch() {
        return unreachable();
    }

    public Task<Void> fetch(long minimumFetchIntervalInSeconds) {
        return unreachable();
    }

    public Task<Boolean> activate() {
        return done(false);
    }

    private String raw(String key) {
        synchronized (defaults) {
            return defaults.get(key);
        }
    }

    public String getString(String key) {
        String v = raw(key);
        return v != null ? v : DEFAULT_VALUE_FOR_STRING;
    }

    public long getLong(String key) {
        try {
            String v = raw(key);
            return v != null ? Long.parseLong(v.trim()) : DEFAULT_VALUE_FOR_LONG;
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_LONG;
        }
    }

    public double getDouble(String key) {
        try {
            String v = raw(key);
            return v != null ? Double.parseDouble(v.trim()) : DEFAULT_VALUE_FOR_DOUBLE;
        } catch (NumberFormatException e) {
            return DEFAULT_VALUE_FOR_DOUBLE;
        }
    }

    public boolean getBoolean(String key) {
        String v = raw(key);
        if (v == null) return DEFAULT_VALUE_FOR_BOOLEAN;
        String t = v.trim().toLowerCase();
        return t.equals("true") || t.equals("1") || t.equals("yes") || t.equals("y") || t.equals("on");
    }

    public Map<String, String> getAll() {
        synchronized (defaults) {
            return new HashMap<>(defaults);
        }
    }

    private static <T> Task<T> unreachable() {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setException(new java.io.IOException("No remote config server is reachable"));
        return source.getTask();
    }

    private static <T> Task<T> done(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(value);
        return source.getTask();
    }
}
