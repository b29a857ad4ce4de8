package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Set;

/**
 * Stands in for Firebase's FirebaseMessaging: the registration token is made on the device (random,
 * kept in the app's preferences until deleted); topic subscriptions are kept in the same place.
 */
public class FirebaseMessaging {
    private static final String PREFS = "com.google.firebase.messaging.standin";
    private static FirebaseMessaging instance;
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public Task<String> getToken() {
        String token;
        synchronized (this) {
            token = prefs().getString("token", null);
            if (token == null) {
                byte[] bytes = new byte[32];
                new SecureRandom().nextBytes(bytes);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) sb.append(String.format("%02x", b & 0xff));
                // The token is only random hex made on the device and is never registered with
                // Firebase Cloud Messaging, so no message sent to it can arrive.
                token = sb.toString();
                prefs().edit().putString("token", token).apply();
            }
        }
        return done(token);
    }

    public Task<Void> deleteToken() {
        prefs().edit().remove("token").apply();
        return done(null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        Set<String> topics = new HashSet<>(prefs().getStringSet("topics", new HashSet<>()));
        topics.add(topic);
        // The topic is only recorded on the device, unlike Firebase, which subscribes the token
        // with the server so that topic messages arrive.
        prefs().edit().putStringSet("topics", topics).apply();
        return done(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Set<String> topics = new HashSet<>(prefs().getStringSet("topics", new HashSet<>()));
        topics.remove(topic);
        prefs().edit().putStringSet("topics", topics).apply();
        return done(null);
    }

    public void setAutoInitEnabled(boolean enabled) {
        prefs().edit().putBoolean("auto_init", enabled).apply();
    }

    public boolean isAutoInitEnabled() {
        return prefs().getBoolean("auto_init", true);
    }

    private static <T> Task<T> done(T value) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(value);
        return source.getTask();
    }
}
