package istat.android.data.access.sqlite;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the istat SQLite ORM's clause builder: a where-clause whose values are bound as
 * parameters.
 */
public abstract class SQLiteClause<Clause extends SQLiteClause<Clause>> {
    protected final SQLite.SQL sql;
    protected final Class<?> table;
    protected final StringBuilder where = new StringBuilder();
    protected final List<String> whereArgs = new ArrayList<>();

    SQLiteClause(SQLite.SQL sql, Class<?> table) {
        this.sql = sql;
        this.table = table;
    }

    public ClauseBuilder where(String column) {
        if (where.length() > 0) where.append(" AND ");
        return new ClauseBuilder(column);
    }

    public ClauseBuilder and(String column) {
        return where(column);
    }

    public ClauseBuilder or(String column) {
        if (where.length() > 0) where.append(" OR ");
        return new ClauseBuilder(column);
    }

    protected String whereClause() {
        return where.length() > 0 ? where.toString() : null;
    }

    protected String[] whereArgs() {
        return whereArgs.isEmpty() ? null : whereArgs.toArray(new String[0]);
    }

    @SuppressWarnings("unchecked")
    private Clause self() {
        return (Clause) this;
    }

    public class ClauseBuilder {
        final String column;

        ClauseBuilder(String column) {
            this.column = column;
        }

        private Clause op(String op, Object value) {
            if (value == null) {
                where.append(column).append(op.equals("=") ? " IS NULL" : " IS NOT NULL");
            } else {
                where.append(column).append(' ').append(op).append(" ?");
                whereArgs.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString());
            }
            return self();
        }

        public Clause equalTo(Object value) {
            return op("=", value);
        }

        public Clause notEqualTo(Object value) {
            return op("!=", value);
        }

        public Clause greaterThan(Object value) {
            return op(">", value);
        }

        public Clause lessThan(Object value) {
            return op("<", value);
        }

        public Clause like(Object value) {
            return op("LIKE", value);
        }
    }
}
