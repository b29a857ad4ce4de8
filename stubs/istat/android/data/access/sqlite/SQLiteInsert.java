package istat.android.data.access.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the istat SQLite ORM's insert: adds objects as new rows of their class's table.
 */
public class SQLiteInsert {
    final SQLite.SQL sql;
    final Class<?> table;
    final List<Object> entities = new ArrayList<>();

    SQLiteInsert(SQLite.SQL sql, Class<?> table) {
        this.sql = sql;
        this.table = table;
    }

    public SQLiteInsert add(Object entity) {
        entities.add(entity);
        return this;
    }

    /** The row ids, -1 for a row that could not be written. */
    public long[] execute() {
        long[] ids = new long[entities.size()];
        for (int i = 0; i < ids.length; i++) {
            Object e = entities.get(i);
            sql.ensureTable(e.getClass());
            ids[i] = write(e);
        }
        return ids;
    }

    long write(Object e) {
        return sql.db.insert(SQLite.tableName(e.getClass()), null, SQLite.toValues(e));
    }
}
