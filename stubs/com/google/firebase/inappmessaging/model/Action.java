package com.google.firebase.inappmessaging.model;

/**
 * Stands in for Firebase In-App Messaging's action model: the url a message button opens.
 */
public class Action {
    private final String actionUrl;

    public Action(String actionUrl) {
        this.actionUrl = actionUrl;
    }

    public String getActionUrl() {
        return actionUrl;
    }
}
