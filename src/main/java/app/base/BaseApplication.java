package app.base;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the application class: opens the application database on start, reporting its creation,
 * opening and upgrade to the subclass, and gives the install time and the current user id.
 */
public abstract class BaseApplication extends Application {
    private SQLiteOpenHelper databaseHelper;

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

    public synchronized SQLiteDatabase getDatabase() {
        String name = getDatabaseName();
        if (name == null)
            return null;
        if (databaseHelper == null) {
            databaseHelper = new SQLiteOpenHelper(this, name, null, getDatabaseVersion()) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    onDatabaseCreated(db);
                }

                @Override
                public void onOpen(SQLiteDatabase db) {
                    onDatabaseOpened(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    onDatabaseUpgraded(db, oldVersion, newVersion);
                }
            };
        }
        return databaseHelper.getWritableDatabase();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            getDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTerminate() {
        if (databaseHelper != null)
            databaseHelper.close();
        super.onTerminate();
    }
}
