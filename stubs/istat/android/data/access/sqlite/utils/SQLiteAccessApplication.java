package istat.android.data.access.sqlite.utils;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import istat.android.data.access.sqlite.SQLite;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Stands in for the istat SQLite ORM's SQLiteAccessApplication: an Application that opens a SQLite
 * connection named by getDbName() when it is created.
 */
public abstract class SQLiteAccessApplication extends Application {
    private static final String PREFS_NAME = "istat.sqlite";
    private static final String KEY_CREATED_AT = ".createdAt";

    @Override
    public void onCreate() {
        super.onCreate();
        SQLite.addConnection(new SQLite.SQLiteConnection(this, getDbName(), getDbVersion()) {
            @Override
            public void onCreateDb(SQLiteDatabase db) {
                getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit()
                        .putLong(getDbName() + KEY_CREATED_AT, System.currentTimeMillis()).apply();
                SQLiteAccessApplication.this.onCreateDb(db);
            }

            @Override
            public void onUpgradeDb(SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteAccessApplication.this.onUpgradeDb(db, oldVersion, newVersion);
            }
        }, true);
    }

    protected abstract String getDbName();

    protected int getDbVersion() {
        return 1;
    }

    protected void onCreateDb(SQLiteDatabase db) {
    }

    protected void onUpgradeDb(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * When the database was made (ms since the epoch): recorded when it was created, else read from
     * its file; -1 when it does not exist yet.
     */
    public long getDbCreatedAt() throws IOException {
        long createdAt = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getLong(getDbName() + KEY_CREATED_AT, -1);
        if (createdAt > 0) return createdAt;
        File file = getDatabasePath(getDbName());
        if (!file.exists()) return -1;
        return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis();
    }

    public SQLite.SQL getSQL(boolean writable) throws Exception {
        return SQLite.fromConnection(getDbName(), writable);
    }
}
