/*
 * Adapts the Repository interface to the istat SQLite helper, getting a handle from
 * SQLite.fromConnection for dataBaseName on every call and working on the table mapped to cLass.
 * Both persist methods print a failure and rethrow it unchecked. merge, findById, findAll,
 * deleteAll and deleteById print it and return null, -1 or false instead. The clause-based find,
 * update and delete return null or -1 without printing. The builder methods at the end hand back
 * statements that have not run yet and let the checked exception through.
 */
package com.android.qmaker.core.utils;

import android.content.ContentValues;

import com.android.quasatro.core.interfaces.Repository;

import istat.android.data.access.sqlite.SQLite;
import istat.android.data.access.sqlite.SQLiteDelete;
import istat.android.data.access.sqlite.SQLiteInsert;
import istat.android.data.access.sqlite.SQLiteMerge;
import istat.android.data.access.sqlite.SQLiteSelect;
import istat.android.data.access.sqlite.SQLiteUpdate;

import java.util.List;

public class SQLiteRepository<T> implements Repository<T> {
    /**
     * Name given to SQLite.fromConnection on every call; set once in the constructor.
     */
    String dataBaseName;
    /**
     * Selects the table for select, delete, update and the builders; persist and merge pass the
     * entity itself instead.
     */
    Class<T> cLass;

    public SQLiteRepository(String dataBaseName, Class<T> cLass) {
        this.dataBaseName = dataBaseName;
        this.cLass = cLass;
    }

    @Override
    public void persist(T entity) {
        try {
            // Failures are printed and rethrown unchecked, so the caller learns that the row was
            // not written.
            SQLite.fromConnection(dataBaseName, true).persist(entity).execute();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public T merge(T entity) {
        try {
            // Returns the same instance it was given, so a null result means execution failed, not
            // that nothing matched.
            SQLite.fromConnection(dataBaseName, true).merge(entity).execute();
            return entity;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void persist(List<T> entities) {
        try {
            // The whole list goes through one persist statement; any exception stops the call with
            // a RuntimeException.
            SQLite.fromConnection(dataBaseName, true).persist(entities).execute();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<T> merge(List<T> entities) {
        try {
            SQLite.fromConnection(dataBaseName, true).merge(entities).execute();
            return entities;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public T findById(String id) {
        try {
            // Filters on a column literally named "id", and executeLimit1 yields at most one row.
            return SQLite.fromConnection(dataBaseName, true).select(cLass)
                    .where("id").equalTo(id)
                    .executeLimit1();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public List<T> findAll() {
        try {
            return SQLite.fromConnection(dataBaseName, true).select(cLass).execute();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int deleteAll() {
        try {
            // Returns the count reported by execute; -1 marks a failure, which keeps it apart from
            // 0 rows deleted.
            return SQLite.fromConnection(dataBaseName, true).delete(cLass).execute();

        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public boolean deleteById(String id) {
        try {
            // True only when at least one row was removed, so both a failure and an id with no
            // match give false.
            return SQLite.fromConnection(dataBaseName, true).delete(cLass)
                    .where("id").equalTo(id)
                    .execute() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public List<T> find(boolean distinct, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        try {
            // Arguments are forwarded in the order of SQLiteDatabase.query; exceptions are dropped
            // without printing and give null.
            return SQLite.fromConnection(dataBaseName, true)
                    .findAll(cLass, distinct, selection, selectionArgs, groupBy, having, orderBy, limit);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public int update(ContentValues values, String where, String[] whereArgs, String groupBy, String having) {
        try {
            // Any exception is dropped without printing and turns into -1.
            return SQLite.fromConnection(dataBaseName, true).update(cLass, values, where, whereArgs, groupBy, having);
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int delete(String where, String[] whereArgs, String groupBy, String having) {
        try {
            return SQLite.fromConnection(dataBaseName, true).delete(cLass, where, whereArgs, groupBy, having);
        } catch (Exception e) {
            return -1;
        }
    }

    public SQLite.SQL getSQL(boolean readOrWrite) throws Exception {
        // Only this method passes the caller's readOrWrite flag; every other method here passes
        // true.
        return SQLite.fromConnection(dataBaseName, readOrWrite);
    }

    public SQLiteSelect select() throws Exception {
        // The returned statement has not run; the caller must execute it, and errors from getSQL
        // reach the caller.
        return getSQL(true).select(cLass);
    }

    public SQLiteDelete delete() throws Exception {
        return getSQL(true).delete(cLass);
    }

    public SQLiteUpdate update() throws Exception {
        return getSQL(true).update(cLass);
    }

    public SQLiteMerge merge() throws Exception {
        return getSQL(true).merge(cLass);
    }

    public SQLiteInsert insert() throws Exception {
        return getSQL(true).insert(cLass);
    }
}
