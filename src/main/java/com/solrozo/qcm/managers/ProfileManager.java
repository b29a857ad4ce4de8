package com.solrozo.qcm.managers;

import android.content.Context;

/**
 * Holds the profile of the person using the application; created once when the engine starts.
 */
public class ProfileManager {
    static ProfileManager instance;
    final Context context;

    ProfileManager(Context context) {
        this.context = context;
    }

    public static synchronized ProfileManager init(Context context) {
        if (instance == null)
            instance = new ProfileManager(context);
        return instance;
    }
}
