package istat.android.data.access.sqlite.utils;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import istat.android.data.access.sqlite.SQLite;

/**
 * Stands in for the istat SQLite ORM's SQLiteAccessApplication: an Application that opens a SQLite
 * connection named by getDbName() when it is created.
 */
public abstract class SQLiteAccessApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        SQLite.addConnection(new SQLite.SQLiteConnection(this, getDbName(), getDbVersion()) {
            @Override
            public void onCreateDb(SQLiteDatabase db) {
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

    public SQLite.SQL getSQL(boolean writable) throws Exception {
        return SQLite.fromConnection(getDbName(), writable);
    }
}
