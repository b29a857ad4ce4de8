package database;

import android.database.sqlite.SQLiteDatabase;

/**
 * An open path to one SQLite database file.
 */
public interface DatabaseConnection {
    SQLiteDatabase getWritableDatabase();
}
