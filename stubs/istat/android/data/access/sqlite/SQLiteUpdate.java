package istat.android.data.access.sqlite;

import android.content.ContentValues;

/**
 * Stands in for the istat SQLite ORM's update: sets columns on the matching rows of a class's table.
 */
public class SQLiteUpdate extends SQLiteClause<SQLiteUpdate> {
    private final ContentValues values = new ContentValues();

    SQLiteUpdate(SQLite.SQL sql, Class<?> table) {
        super(sql, table);
    }

    public SQLiteUpdate set(String column, Object value) {
        if (value == null) values.putNull(column);
        else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
        else if (value instanceof Double || value instanceof Float) values.put(column, ((Number) value).doubleValue());
        else if (value instanceof Number) values.put(column, ((Number) value).longValue());
        else values.put(column, value.toString());
        return this;
    }

    public SQLiteUpdate setAs(Object entity) {
        values.putAll(SQLite.toValues(entity));
        return this;
    }

    public int execute() {
        sql.ensureTable(table);
        return sql.db.update(SQLite.tableName(table), values, whereClause(), whereArgs());
    }
}
