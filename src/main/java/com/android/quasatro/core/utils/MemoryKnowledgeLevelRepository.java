/*
 * Stores KnowledgeLevel entries in memory, keyed by getId() and kept in insertion order. persist
 * and merge write into the same map, and findById, findAll and findByTitle read from it. deleteAll
 * and deleteById remove entries from that map.
 */
package com.android.quasatro.core.utils;

import android.content.ContentValues;

import com.android.quasatro.core.interfaces.KnowledgeLevelRepository;
import com.quasatro.core.entities.KnowledgeLevel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemoryKnowledgeLevelRepository implements KnowledgeLevelRepository {
    /**
     * Linked map, so findAll and findByTitle walk entries in the order their ids were first
     * stored.
     */
    final Map<String, KnowledgeLevel> cache = new LinkedHashMap<>();
    @Override
    public void persist(KnowledgeLevel entry) {
        // An entry with an id already present replaces the earlier one and keeps its original
        // position.
        cache.put(entry.getId(), entry);
    }

    @Override
    public KnowledgeLevel merge(KnowledgeLevel entry) {
        // Returns the entry that was stored under the same id before, or null if the id was new,
        // not the argument itself.
        return cache.put(entry.getId(), entry);
    }

    @Override
    public void persist(List<KnowledgeLevel> entries) {
        // Entries are applied in list order, so when two entries share an id the later one is
        // kept.
        for(KnowledgeLevel entry : entries)
            cache.put(entry.getId(), entry);
    }

    @Override
    public List<KnowledgeLevel> merge(List<KnowledgeLevel> entries) {
        for(KnowledgeLevel entry : entries)
            cache.put(entry.getId(), entry);
        // Returns the caller's list itself, not the stored entries.
        return entries;
    }

    @Override
    public KnowledgeLevel findById(String entryId) {
        return cache.get(entryId);
    }

    @Override
    public List<KnowledgeLevel> findAll() {
        // A fresh list, so callers can change it without touching the stored map.
        return new ArrayList<>(cache.values());
    }

    @Override
    public int deleteAll() {
        int count = cache.size();
        cache.clear();
        return count;
    }

    @Override
    public boolean deleteById(String entryId) {
        // True only when a non-null entry was stored under the id.
        return cache.remove(entryId) != null;
    }

    @Override
    public int delete(String selection, String[] selectionArgs, String groupBy, String having) {
        return 0;
    }

    @Override
    public List<KnowledgeLevel> find(boolean distinct, String table, String[] columns, String selection, String groupBy, String having, String sortOrder) {
        return null;
    }

    @Override
    public int update(ContentValues values, String selection, String[] selectionArgs, String orderBy, String limit) {
        return 0;
    }

    @Override
    public KnowledgeLevel findByTitle(String title, boolean ignoreCase) {
        // Scans in insertion order and returns the first title match. The title argument is the
        // receiver, so a null title throws NullPointerException, while an entry with a null title
        // simply does not match.
        for(KnowledgeLevel entry : cache.values())
            if(ignoreCase ? title.equalsIgnoreCase(entry.getTitle()) : title.equals(entry.getTitle()))
                return entry;
        return null;
    }
}
