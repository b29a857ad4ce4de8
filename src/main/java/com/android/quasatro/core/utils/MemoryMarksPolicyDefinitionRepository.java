/*
 * Holds MarksPolicyDefinition entries in memory, keyed by getId() and kept in insertion order. It
 * can start empty or be seeded from a caller's map. persist and merge write into the shared map,
 * the find methods read it, and deleteAll and deleteById remove from it.
 */
package com.android.quasatro.core.utils;

import android.content.ContentValues;

import com.android.quasatro.core.interfaces.MarksPolicyDefinition;
import com.android.quasatro.core.interfaces.MarksPolicyDefinitionRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class MemoryMarksPolicyDefinitionRepository implements MarksPolicyDefinitionRepository {

    /**
     * Linked map, so findAll lists definitions in the order their ids were first added.
     */
    final HashMap<String, MarksPolicyDefinition> cache = new LinkedHashMap<>();

    public MemoryMarksPolicyDefinitionRepository() {
    }

    /**
     * Copies the given map's entries in that map's iteration order, so later changes to the
     * caller's map do not reach this repository. A null map throws NullPointerException.
     */
    public MemoryMarksPolicyDefinitionRepository(HashMap<String, MarksPolicyDefinition> cache) {
        this.cache.putAll(cache);
    }

    @Override
    public void persist(MarksPolicyDefinition entry) {
        cache.put(entry.getId(), entry);
    }

    @Override
    public MarksPolicyDefinition merge(MarksPolicyDefinition entry) {
        // Gives back the definition previously stored under the same id, or null when the id is
        // new.
        return cache.put(entry.getId(), entry);
    }

    @Override
    public void persist(List<MarksPolicyDefinition> entries) {
        // The later of two entries with the same id overwrites the earlier one.
        for (MarksPolicyDefinition entry : entries)
            cache.put(entry.getId(), entry);
    }

    @Override
    public List<MarksPolicyDefinition> merge(List<MarksPolicyDefinition> entries) {
        for (MarksPolicyDefinition entry : entries)
            cache.put(entry.getId(), entry);
        // Returns the list that was passed in, not a copy of the stored state.
        return entries;
    }

    @Override
    public MarksPolicyDefinition findById(String entryId) {
        return cache.get(entryId);
    }

    @Override
    public List<MarksPolicyDefinition> findAll() {
        // Copies the values into a new list, so changes to the result leave the repository
        // unchanged.
        return new ArrayList<>(cache.values());
    }

    @Override
    public int deleteAll() {
        // The count is taken before clearing, so it reports how many definitions were removed.
        int count = cache.size();
        cache.clear();
        return count;
    }

    @Override
    public boolean deleteById(String entryId) {
        // True only if a non-null definition existed under that id.
        return cache.remove(entryId) != null;
    }

    @Override
    public int delete(String selection, String[] selectionArgs, String groupBy, String having) {
        return 0;
    }

    @Override
    public List<MarksPolicyDefinition> find(boolean distinct, String table, String[] columns, String selection, String groupBy, String having, String sortOrder) {
        return null;
    }

    @Override
    public int update(ContentValues values, String selection, String[] selectionArgs, String orderBy, String limit) {
        return 0;
    }


}
