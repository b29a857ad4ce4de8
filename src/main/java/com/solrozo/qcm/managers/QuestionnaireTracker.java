/*
 * Stores the current time under a questionnaire's summary id in the QuestionnaireTracker
 * preference store. Packages without a summary or an id are ignored, and so is the call when
 * QuasatroApp returns no store.
 */
package com.solrozo.qcm.managers;

import android.content.Context;

import com.quasatro.core.io.QPackage;

import app.core.QuasatroApp;
import app.storage.PreferenceStore;

/**
 * Records, per questionnaire id, when it was last saved.
 */
public class QuestionnaireTracker {
    static final String STORE_NAME = "QuestionnaireTracker";

    public static void track(Context context, QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null || qPackage.getSummary().getId() == null)
            return;
        PreferenceStore store = QuasatroApp.getStorage(STORE_NAME);
        if (store != null)
            store.putLong(qPackage.getSummary().getId(), System.currentTimeMillis());
    }
}
