package com.solrozo.qcm.managers;

import com.quasatro.core.io.QPackage;

import java.io.File;

import app.core.QuasatroApp;
import app.storage.PreferenceStore;

/**
 * Records, per questionnaire id, when it was last opened, and makes an opened file known to the user's engine.
 */
public class HistoryTracker {
    static final String STORE_NAME = "HistoryTracker";

    public void track(QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null || qPackage.getSummary().getId() == null)
            return;
        PreferenceStore store = QuasatroApp.getStorage(STORE_NAME);
        if (store != null)
            store.putLong(qPackage.getSummary().getId(), System.currentTimeMillis());
    }

    public void trackFile(File file) {
        if (QuasatroApp.getUserEngine() != null)
            QuasatroApp.getUserEngine().addFileIfNew(file);
    }
}
