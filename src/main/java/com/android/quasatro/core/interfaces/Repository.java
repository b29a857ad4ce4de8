/*
 * Generic persistence contract built on SQL-style clauses. find, delete and update take a where
 * query with positional arguments plus optional group-by and having strings, and find also takes
 * distinct, order-by and limit. update's new values come as Android ContentValues.
 */
package com.android.quasatro.core.interfaces;

import android.content.ContentValues;

import java.util.List;

public interface Repository<T> {
    T findById(String Id);

    List<T> findAll();

    List<T> find(boolean distinct, String query, String[] arguments, String groupBy, String having, String orderBy, String limit);

    int delete(String query, String[] arguments, String groupBy, String having);

    int deleteAll();

    boolean deleteById(String idValue);

    int update(ContentValues contentValues, String query, String[] arguments, String groupBy, String having);

    void persist(T value);

    T merge(T value);

    void persist(List<T> value);

    List<T> merge(List<T> value);
}
