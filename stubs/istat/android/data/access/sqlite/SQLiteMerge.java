package istat.android.data.access.sqlite;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stands in for the istat SQLite ORM's merge: writes objects as rows, replacing the row with the same
 * key.
 */
public class SQLiteMerge extends SQLiteInsert {
    SQLiteMerge(SQLite.SQL sql, Class<?> table) {
        super(sql, table);
    }

    @Override
    public SQLiteMerge add(Object entity) {
        super.add(entity);
        return this;
    }

    @Override
    long write(Object e) {
        return sql.db.insertWithOnConflict(SQLite.tableName(e.getClass()), null, SQLite.toValues(e), SQLiteDatabase.CONFLICT_REPLACE);
    }
}
