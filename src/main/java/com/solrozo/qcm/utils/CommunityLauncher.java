/*
 * Hands the given activity to FeedbackManager.openFacebookPage and adds nothing else.
 */
package com.solrozo.qcm.utils;

import android.app.Activity;

import app.engine.FeedbackManager;

/**
 * Opens the app's community page.
 */
public class CommunityLauncher {

    public static void open(Activity activity) {
        FeedbackManager.openFacebookPage(activity);
    }
}
