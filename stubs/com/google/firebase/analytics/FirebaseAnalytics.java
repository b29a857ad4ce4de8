package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for Firebase's FirebaseAnalytics: nothing leaves the device; while collection is enabled,
 * events, the user id and user properties are kept in memory and written to the log.
 */
public class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final int MAX_EVENTS = 500;
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;
    private String userId;
    private final Map<String, String> userProperties = new HashMap<>();
    private final List<Bundle> events = new ArrayList<>();

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";
        public static final String SHARE = "share";
        public static final String LOGIN = "login";
        public static final String SIGN_UP = "sign_up";
        public static final String SEARCH = "search";
        public static final String VIEW_ITEM = "view_item";
        public static final String APP_OPEN = "app_open";
        public static final String TUTORIAL_BEGIN = "tutorial_begin";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
        public static final String PURCHASE = "purchase";
        public static final String SCREEN_VIEW = "screen_view";

        private Event() {
        }
    }

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String CONTENT_TYPE = "content_type";
        public static final String METHOD = "method";
        public static final String VALUE = "value";
        public static final String CURRENCY = "currency";
        public static final String SEARCH_TERM = "search_term";
        public static final String SCREEN_NAME = "screen_name";
        public static final String SCREEN_CLASS = "screen_class";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        if (!collectionEnabled || name == null) return;
        Bundle event = new Bundle();
        event.putString("name", name);
        if (params != null) event.putBundle("params", new Bundle(params));
        events.add(event);
        // Keeps only the newest MAX_EVENTS entries, so the 501st event pushes out the oldest,
        // while Firebase keeps no event list that the app can read.
        if (events.size() > MAX_EVENTS) events.remove(0);
        Log.d(TAG, "event " + name + (params != null ? " " + params : ""));
    }

    public synchronized void setUserId(String id) {
        if (collectionEnabled) userId = id;
    }

    public synchronized void setUserProperty(String name, String value) {
        if (!collectionEnabled) return;
        if (value == null) userProperties.remove(name);
        else userProperties.put(name, value);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Bundle b = new Bundle();
        b.putString(Param.SCREEN_NAME, screenName);
        b.putString(Param.SCREEN_CLASS, screenClassOverride != null ? screenClassOverride : activity != null ? activity.getClass().getSimpleName() : null);
        logEvent(Event.SCREEN_VIEW, b);
    }

    /**
     * Firebase's FirebaseAnalytics has no such getter; only this stub lets callers read back the
     * logged events, the user id and the user properties, each as a copy.
     */
    public synchronized List<Bundle> getLoggedEvents() {
        return new ArrayList<>(events);
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized Map<String, String> getUserProperties() {
        return new HashMap<>(userProperties);
    }
}
