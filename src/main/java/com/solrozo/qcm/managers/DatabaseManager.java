/*
 * Ensures quasatro.db exists by copying the bundled raw resource into the database path, and
 * stores the outcome of each copy as a boolean preference. The static initialize copies only when
 * the file is missing, while the public deployEmbeddedDatabase overwrites it.
 */
package com.solrozo.qcm.managers;

import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;

import istat.android.base.tools.ToolKits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class DatabaseManager {

    /**
     * Preference key whose value is true after a successful copy and false after an IOException;
     * isEmbeddedDbDeployed reads it with default false.
     */
    static final String ENTRY_DB_INTEGRITY_STATE = "db_integrity_state";

    QcmMaker context;

    private DatabaseManager(QcmMaker context) {
        this.context = context;
    }

    /**
     * Builds the manager and copies the bundled database only if quasatro.db does not exist yet.
     */
    public static final DatabaseManager initialize(QcmMaker context) {
        DatabaseManager databaseManager = new DatabaseManager(context);
        databaseManager.initialize();
        return databaseManager;
    }

    private void initialize() {
        File dbFile = context.getDatabasePath("quasatro.db");
        // An existing file returns early and leaves the stored flag as it was.
        if (dbFile.exists())
            return;
        deployEmbeddedDatabase(dbFile);
    }

    public boolean deployEmbeddedDatabase() {
        return deployEmbeddedDatabase(context.getDatabasePath("quasatro.db"));
    }

    public boolean isEmbeddedDbDeployed() {
        return context.getPreferences().loadBoolean(ENTRY_DB_INTEGRITY_STATE, false);
    }

    private boolean deployEmbeddedDatabase(File dbFile) {

        // The parent directory is created first because FileOutputStream fails when it is missing.
        if (!dbFile.getParentFile().exists())
            dbFile.getParentFile().mkdirs();
        try {
            ToolKits.Stream.copyStream(context.getResources().openRawResource(R.raw.quasatro_db), new FileOutputStream(dbFile));
            notifyIntegrity(true);
            return true;
        } catch (IOException e) {
            e.printStackTrace();

            notifyIntegrity(false);
        }
        return false;
    }

    public void notifyIntegrity(boolean state) {
        context.getPreferences().save(ENTRY_DB_INTEGRITY_STATE, state);
    }
}
