package istat.android.data.access.sqlite;

import android.database.Cursor;

import java.util.List;

/**
 * Stands in for the istat SQLite ORM's select: reads the rows of a class's table as objects.
 */
public class SQLiteSelect extends SQLiteClause<SQLiteSelect> {
    private String orderBy;

    SQLiteSelect(SQLite.SQL sql, Class<?> table) {
        super(sql, table);
    }

    public SQLiteSelect orderBy(String column, String direction) {
        orderBy = column + " " + ("DESC".equalsIgnoreCase(direction) ? "DESC" : "ASC");
        return this;
    }

    public <T> List<T> execute() {
        return run(null);
    }

    public <T> List<T> execute(int limit) {
        return run(String.valueOf(limit));
    }

    public <T> T executeLimit1() {
        List<T> list = run("1");
        return list.isEmpty() ? null : list.get(0);
    }

    public int count() {
        sql.ensureTable(table);
        try (Cursor c = sql.db.query(SQLite.tableName(table), new String[]{"COUNT(*)"}, whereClause(), whereArgs(), null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> run(String limit) {
        sql.ensureTable(table);
        try (Cursor c = sql.db.query(SQLite.tableName(table), null, whereClause(), whereArgs(), null, null, orderBy, limit)) {
            return (List<T>) sql.read(table, c);
        }
    }
}
