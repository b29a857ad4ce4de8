/*
 * Adds title lookup to the generic SQLite repository for Itemizable items. findByTitle selects the
 * first row whose title matches, either exactly or case-insensitively, and turns any failure into
 * null.
 */
package com.android.qmaker.core.utils;

import com.android.quasatro.core.interfaces.ItemRepository;
import com.quasatro.core.interfaces.Itemizable;

import istat.android.data.access.sqlite.SQLiteSelect;

public class SQLiteItemRepository<T extends Itemizable> extends SQLiteRepository<T> implements ItemRepository<T> {
    public SQLiteItemRepository(String dbName, Class<T> cLass) {
        super(dbName, cLass);
    }

    @Override
    public T findByTitle(String title, boolean strictlyEquals) {
        try {
            if (strictlyEquals)
                return (T) ((SQLiteSelect) getSQL(true).select(cLass).where("title").equalTo(title)).executeLimit1();
            else return (T) ((SQLiteSelect) getSQL(true).select(cLass).where("LOWER(title)").equalTo(title.toLowerCase())).executeLimit1();
        } catch (
                Exception e) {
            // Errors, including a null title in the case-insensitive branch, are logged and
            // reported as no match.
            e.printStackTrace();
            return null;
        }
    }
}
