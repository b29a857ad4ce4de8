package com.google.firebase.inappmessaging.model;

import java.util.Map;

/**
 * Stands in for Firebase In-App Messaging's message model: a campaign message with its data.
 */
public abstract class InAppMessage {
    private final Map<String, String> data;

    protected InAppMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
