package com.google.firebase.inappmessaging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for Firebase In-App Messaging's FirebaseInAppMessaging: keeps the suppression flag and
 * the impression and click listeners. No campaign is ever fetched, so no message is shown and no
 * listener is called.
 */
public class FirebaseInAppMessaging {
    private static FirebaseInAppMessaging instance;
    private volatile boolean messagesSuppressed = false;
    private final List<FirebaseInAppMessagingImpressionListener> impressionListeners = new CopyOnWriteArrayList<>();
    private final List<FirebaseInAppMessagingClickListener> clickListeners = new CopyOnWriteArrayList<>();

    private FirebaseInAppMessaging() {
    }

    public static synchronized FirebaseInAppMessaging getInstance() {
        if (instance == null) instance = new FirebaseInAppMessaging();
        return instance;
    }

    public void setMessagesSuppressed(Boolean areMessagesSuppressed) {
        messagesSuppressed = Boolean.TRUE.equals(areMessagesSuppressed);
    }

    public boolean areMessagesSuppressed() {
        return messagesSuppressed;
    }

    public void addImpressionListener(FirebaseInAppMessagingImpressionListener listener) {
        if (listener != null) impressionListeners.add(listener);
    }

    public void removeImpressionListener(FirebaseInAppMessagingImpressionListener listener) {
        impressionListeners.remove(listener);
    }

    public void addClickListener(FirebaseInAppMessagingClickListener listener) {
        if (listener != null) clickListeners.add(listener);
    }

    public void removeClickListener(FirebaseInAppMessagingClickListener listener) {
        clickListeners.remove(listener);
    }
}
