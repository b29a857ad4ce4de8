/*
 * Checks for a table by name in the sqlite_master catalog. The cursor is closed on every path, and
 * any matching row means the table exists.
 */
package sqlite;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public abstract class TableUtils {

    public static boolean tableExists(SQLiteDatabase database, String tableName) {
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?",
                new String[]{tableName})) {
            return cursor.moveToFirst();
        }
    }
}
