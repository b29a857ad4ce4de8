/*
 * Stores entries of any type in an insertion-ordered map under a key that getEntryKey derives from
 * each entry. Every write goes through that key, while findById and deleteById look entries up by
 * the key string directly. Callers must therefore pass the same string that getEntryKey produced
 * for the entry.
 */
package com.android.quasatro.core.utils;

import android.content.ContentValues;

import com.android.quasatro.core.interfaces.Repository;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.SignatureHolder;
import com.quasatro.core.utils.ToolKits;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MemoryRepository<T> implements Repository<T> {
    final HashMap<String, T> cache = new LinkedHashMap<>();

    /**
     * Key precedence is an IDHolder id first, then a SignatureHolder signature, then the result of
     * computeSignature turned into a string by concatenation. An entry that implements both
     * interfaces is keyed by its id.
     */
    protected String getEntryKey(T entry) {
        if (entry instanceof IDHolder)
            return ((IDHolder) entry).getId();
        if (entry instanceof SignatureHolder)
            return ((SignatureHolder) entry).getSignature();
        return ToolKits.computeSignature(entry) + "";
    }

    @Override
    public void persist(T entry) {
        // Two entries that map to the same key overwrite each other, and the later one wins.
        cache.put(getEntryKey(entry), entry);
    }

    @Override
    public T merge(T entry) {
        String cacheKey = getEntryKey(entry);
        // Returns the entry previously stored under the derived key, or null if there was none.
        return cache.put(cacheKey, entry);
    }

    @Override
    public void persist(List<T> entries) {
        for (T entry : entries) {
            cache.put(getEntryKey(entry), entry);
        }
    }

    @Override
    public List<T> merge(List<T> entries) {
        for (T entry : entries) {
            cache.put(getEntryKey(entry), entry);
        }
        // Returns the argument list unchanged after storing each element.
        return entries;
    }

    @Override
    public T findById(String entryId) {
        return cache.get(entryId);
    }

    @Override
    public List<T> findAll() {
        // A new list in insertion order that is detached from the map.
        return new ArrayList<>(cache.values());
    }

    @Override
    public int deleteAll() {
        // The size is captured before clearing, so it reports the number of entries removed.
        int count = cache.size();
        cache.clear();
        return count;
    }

    @Override
    public boolean deleteById(String entryId) {
        // True only when a non-null entry existed under that exact key string.
        return cache.remove(entryId) != null;
    }

    @Override
    public int delete(String selection, String[] selectionArgs, String groupBy, String having) {
        return 0;
    }

    @Override
    public List<T> find(boolean distinct, String table, String[] columns, String selection, String groupBy, String having, String sortOrder) {
        return null;
    }

    @Override
    public int update(ContentValues values, String selection, String[] selectionArgs, String orderBy, String limit) {
        return 0;
    }
}
