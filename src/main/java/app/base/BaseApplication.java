package app.base;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;

import istat.android.data.access.sqlite.SQLite;

/**
 * Base of the application class: registers the application database as a SQLite connection on
 * start and opens it, reporting its creation, opening and upgrade to the subclass. It also gives
 * the install time and the current user id.
 */
public abstract class BaseApplication extends Application {

    protected abstract String getAppKey();

    protected String getDatabaseName() {
        return null;
    }

    protected int getDatabaseVersion() {
        return 1;
    }

    public void onDatabaseCreated(SQLiteDatabase database) {
    }

    public void onDatabaseOpened(SQLiteDatabase database) {
    }

    public void onDatabaseUpgraded(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    public String getCurrentUserId() {
        return null;
    }

    /**
     * The name of the SQLite connection that holds the application database.
     */
    public String getDbName() {
        return getDatabaseName();
    }

    /**
     * The first install time of this package, or -1 when the package manager does not know it.
     */
    public long getFirstInstallTime() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.firstInstallTime;
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        String name = getDatabaseName();
        if (name == null)
            return;
        SQLite.addConnection(new SQLite.SQLiteConnection(this, name, getDatabaseVersion()) {
            @Override
            public void onCreateDb(SQLiteDatabase db) {
                onDatabaseCreated(db);
            }

            @Override
            public void onUpgradeDb(SQLiteDatabase db, int oldVersion, int newVersion) {
                onDatabaseUpgraded(db, oldVersion, newVersion);
            }
        }, true);
        try {
            onDatabaseOpened(SQLite.fromConnection(name, true).getDb());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
