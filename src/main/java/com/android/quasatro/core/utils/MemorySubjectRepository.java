/*
 * Stores Subject entries in memory in a concurrent map keyed by getId(). persist and merge put
 * entries in, findById, findAll and findByTitle read them, and deleteAll and deleteById remove
 * them.
 */
package com.android.quasatro.core.utils;

import android.content.ContentValues;

import com.android.quasatro.core.interfaces.SubjectRepository;
import com.quasatro.core.entities.Subject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MemorySubjectRepository implements SubjectRepository {

    /**
     * ConcurrentHashMap rejects null keys and values, so an entry with a null id throws
     * NullPointerException. Its iteration order is also not tied to insertion order.
     */
    final ConcurrentHashMap<String, Subject> cache = new ConcurrentHashMap<>();

    @Override
    public void persist(Subject entry) {
        cache.put(entry.getId(), entry);
    }

    @Override
    public Subject merge(Subject entry) {
        // Returns the subject previously held under the id, or null when the id is new.
        return cache.put(entry.getId(), entry);
    }

    @Override
    public void persist(List<Subject> entries) {
        for(Subject entry : entries)
            cache.put(entry.getId(), entry);
    }

    @Override
    public List<Subject> merge(List<Subject> entries) {
        for(Subject entry : entries)
            cache.put(entry.getId(), entry);
        // Returns the caller's list itself after storing each subject.
        return entries;
    }

    @Override
    public Subject findById(String entryId) {
        return cache.get(entryId);
    }

    @Override
    public List<Subject> findAll() {
        // A snapshot copy of the values taken while iterating the concurrent map.
        return new ArrayList<>(cache.values());
    }

    @Override
    public int deleteAll() {
        // The count is read before clearing and reported as the number of subjects removed.
        int count = cache.size();
        cache.clear();
        return count;
    }

    @Override
    public boolean deleteById(String entryId) {
        // True only when a subject was mapped to the id; a null id throws NullPointerException
        // here.
        return cache.remove(entryId) != null;
    }

    @Override
    public int delete(String selection, String[] selectionArgs, String groupBy, String having) {
        return 0;
    }

    @Override
    public List<Subject> find(boolean distinct, String table, String[] columns, String selection, String groupBy, String having, String sortOrder) {
        return null;
    }

    @Override
    public int update(ContentValues values, String selection, String[] selectionArgs, String orderBy, String limit) {
        return 0;
    }

    @Override
    public Subject findByTitle(String title, boolean ignoreCase) {
        // Because the map order is unspecified, which subject is returned when several share a
        // title is not fixed. A null title throws NullPointerException since it is the receiver.
        for(Subject entry : cache.values())
            if(ignoreCase ? title.equalsIgnoreCase(entry.getTitle()) : title.equals(entry.getTitle()))
                return entry;
        return null;
    }
}
