package istat.android.data.access.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the istat SQLite ORM: named connections to android.database.sqlite databases, and
 * SQL handles that store objects in a table named after their class, one column per plain field
 * (numbers, booleans, texts, byte arrays), keyed by the "id" field when there is one. Tables are made
 * on first use.
 */
public final class SQLite {
    private static final Map<String, SQLiteConnection> connections = new HashMap<>();

    private SQLite() {
    }

    public abstract static class SQLiteConnection {
        final String name;
        final SQLiteOpenHelper helper;

        public SQLiteConnection(Context context, String name, int version) {
            this.name = name;
            this.helper = new SQLiteOpenHelper(context, name, null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    onCreateDb(db);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    onUpgradeDb(db, oldVersion, newVersion);
                }
            };
        }

        public String getName() {
            return name;
        }

        public abstract void onCreateDb(SQLiteDatabase db);

        public abstract void onUpgradeDb(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    public static void addConnection(SQLiteConnection connection, boolean replace) {
        synchronized (connections) {
            if (replace || !connections.containsKey(connection.name)) connections.put(connection.name, connection);
        }
    }

    public static boolean hasConnection(String name) {
        synchronized (connections) {
            return connections.containsKey(name);
        }
    }

    public static SQL fromConnection(String name, boolean writable) throws Exception {
        SQLiteConnection c;
        synchronized (connections) {
            c = connections.get(name);
        }
        if (c == null) throw new IllegalStateException("No SQLite connection named " + name);
        return new SQL(writable ? c.helper.getWritableDatabase() : c.helper.getReadableDatabase());
    }

    public static SQL fromDb(SQLiteDatabase db) {
        return new SQL(db);
    }

    public static class SQL {
        final SQLiteDatabase db;
        private final Set<String> knownTables = new HashSet<>();

        SQL(SQLiteDatabase db) {
            this.db = db;
        }

        public SQLiteDatabase getDb() {
            return db;
        }

        public SQLiteSelect select(Class<?> cls) {
            return new SQLiteSelect(this, cls);
        }

        public SQLiteDelete delete(Class<?> cls) {
            return new SQLiteDelete(this, cls);
        }

        public SQLiteUpdate update(Class<?> cls) {
            return new SQLiteUpdate(this, cls);
        }

        public SQLiteMerge merge(Class<?> cls) {
            return new SQLiteMerge(this, cls);
        }

        public SQLiteInsert insert(Class<?> cls) {
            return new SQLiteInsert(this, cls);
        }

        public SQLiteInsert persist(Object entity) {
            return new SQLiteInsert(this, entity.getClass()).add(entity);
        }

        public SQLiteInsert persist(List<?> entities) {
            SQLiteInsert insert = new SQLiteInsert(this, entities.isEmpty() ? Object.class : entities.get(0).getClass());
            for (Object e : entities) insert.add(e);
            return insert;
        }

        public SQLiteMerge merge(Object entity) {
            return new SQLiteMerge(this, entity.getClass()).add(entity);
        }

        public SQLiteMerge merge(List<?> entities) {
            SQLiteMerge merge = new SQLiteMerge(this, entities.isEmpty() ? Object.class : entities.get(0).getClass());
            for (Object e : entities) merge.add(e);
            return merge;
        }

        public <T> List<T> findAll(Class<T> cls, boolean distinct, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
            ensureTable(cls);
            try (Cursor c = db.query(distinct, tableName(cls), null, selection, selectionArgs, groupBy, having, orderBy, limit)) {
                return read(cls, c);
            }
        }

        public int update(Class<?> cls, ContentValues values, String where, String[] whereArgs, String groupBy, String having) {
            ensureTable(cls);
            return db.update(tableName(cls), values, where, whereArgs);
        }

        public int delete(Class<?> cls, String where, String[] whereArgs, String groupBy, String having) {
            ensureTable(cls);
            return db.delete(tableName(cls), where, whereArgs);
        }

        void ensureTable(Class<?> cls) {
            String table = tableName(cls);
            if (cls == Object.class || knownTables.contains(table)) return;
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(table)).append(" (");
            boolean first = true;
            for (Field f : columns(cls)) {
                if (!first) sql.append(", ");
                first = false;
                sql.append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
                if (f.getName().equals("id")) sql.append(" PRIMARY KEY");
            }
            if (first) sql.append("_rowid INTEGER PRIMARY KEY");
            sql.append(")");
            db.execSQL(sql.toString());
            knownTables.add(table);
        }

        <T> List<T> read(Class<T> cls, Cursor c) {
            List<T> out = new ArrayList<>();
            List<Field> fields = columns(cls);
            while (c.moveToNext()) {
                try {
                    java.lang.reflect.Constructor<T> ctor = cls.getDeclaredConstructor();
                    ctor.setAccessible(true);
                    T item = ctor.newInstance();
                    for (Field f : fields) {
                        int i = c.getColumnIndex(f.getName());
                        if (i < 0 || c.isNull(i)) continue;
                        f.set(item, valueOf(f.getType(), c, i));
                    }
                    out.add(item);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Can't build " + cls.getName() + " from a row", e);
                }
            }
            return out;
        }
    }

    static String tableName(Class<?> cls) {
        return cls.getSimpleName();
    }

    static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    static List<Field> columns(Class<?> cls) {
        List<Field> out = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !isPlain(f.getType())) continue;
                f.setAccessible(true);
                out.add(f);
            }
        }
        return out;
    }

    static boolean isPlain(Class<?> t) {
        return t.isPrimitive() || t == String.class || t == byte[].class || Number.class.isAssignableFrom(t) || t == Boolean.class;
    }

    static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == byte[].class) return "BLOB";
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) return "REAL";
        return "INTEGER";
    }

    static ContentValues toValues(Object entity) {
        ContentValues v = new ContentValues();
        for (Field f : columns(entity.getClass())) {
            try {
                Object o = f.get(entity);
                String k = f.getName();
                if (o == null) v.putNull(k);
                else if (o instanceof String) v.put(k, (String) o);
                else if (o instanceof byte[]) v.put(k, (byte[]) o);
                else if (o instanceof Boolean) v.put(k, (Boolean) o ? 1 : 0);
                else if (o instanceof Character) v.put(k, (int) (Character) o);
                else if (o instanceof Double || o instanceof Float) v.put(k, ((Number) o).doubleValue());
                else if (o instanceof Number) v.put(k, ((Number) o).longValue());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return v;
    }

    static Object valueOf(Class<?> t, Cursor c, int i) {
        if (t == String.class) return c.getString(i);
        if (t == byte[].class) return c.getBlob(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == byte.class || t == Byte.class) return (byte) c.getInt(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == char.class || t == Character.class) return (char) c.getInt(i);
        if (t == float.class || t == Float.class) return c.getFloat(i);
        if (t == double.class || t == Double.class) return c.getDouble(i);
        return null;
    }
}
