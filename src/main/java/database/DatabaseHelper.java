/*
 * Hands every SQLiteOpenHelper life-cycle step (configure, create, open, upgrade, downgrade) to
 * one Callback, so the schema logic lives outside the helper. create returns it as a
 * DatabaseConnection, whose getWritableDatabase opens the file and runs those steps.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens a named SQLite database of the application, reporting its life to a callback.
 */
public class DatabaseHelper extends SQLiteOpenHelper implements DatabaseConnection {
    final Callback callback;

    public interface Callback {
        void onCreate(SQLiteDatabase database);

        void onOpen(SQLiteDatabase database);

        /**
         * Returns whether the upgrade was handled.
         */
        boolean onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

        void onConfigure(SQLiteDatabase database);

        void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion);
    }

    DatabaseHelper(Context context, String name, int version, Callback callback) {
        // The null selects the default cursor factory; comparing version with the file's stored
        // version decides whether SQLiteOpenHelper calls onCreate, onUpgrade or onDowngrade.
        super(context, name, null, version);
        this.callback = callback;
    }

    public static DatabaseConnection create(Context context, String name, int version, Callback callback) {
        return new DatabaseHelper(context, name, version, callback);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        callback.onCreate(database);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        callback.onOpen(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // The boolean the callback returns is not used here.
        callback.onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public void onConfigure(SQLiteDatabase database) {
        callback.onConfigure(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        callback.onDowngrade(database, oldVersion, newVersion);
    }
}
