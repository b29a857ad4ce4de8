package istat.android.data.access.sqlite;

/**
 * Stands in for the istat SQLite ORM's delete: removes the matching rows of a class's table.
 */
public class SQLiteDelete extends SQLiteClause<SQLiteDelete> {
    SQLiteDelete(SQLite.SQL sql, Class<?> table) {
        super(sql, table);
    }

    public int execute() {
        sql.ensureTable(table);
        return sql.db.delete(SQLite.tableName(table), whereClause() != null ? whereClause() : "1", whereArgs());
    }
}
