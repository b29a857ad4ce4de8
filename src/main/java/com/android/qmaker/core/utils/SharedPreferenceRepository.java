/*
 * Stores entities as entries of one Preferences file, keyed by the entity's id, with an optional
 * Cache in front. Writes go to the cache and then to the file. findById checks the cache first,
 * and findAll either returns the cache or rebuilds it by parsing every entry in the file with
 * Gson. The cache and the file are two stores that the methods keep aligned by hand.
 */
package com.android.qmaker.core.utils;

import android.content.ContentValues;
import android.content.Context;

import com.android.quasatro.core.interfaces.Repository;
import com.android.quasatro.core.memories.Preferences;
import com.google.gson.Gson;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.utils.ToolKits;

import istat.android.base.memories.Cache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SharedPreferenceRepository<T> implements Repository<T> {
    /**
     * Type that Gson and preferences.load build entities as.
     */
    Class<T> cLass;

    protected Preferences preferences;
    /**
     * Optional; null turns caching off, and every method checks for null before using it.
     */
    Cache<T> cache;

    public SharedPreferenceRepository(Context context, Class<T> cLass) {
        // The two shorter constructors use the file name "rating_policy_repository".
        this(context, "rating_policy_repository", cLass, null);
    }

    public SharedPreferenceRepository(Context context, Class<T> cLass, Cache<T> cache) {
        this(context, "rating_policy_repository", cLass, cache);
    }

    public SharedPreferenceRepository(Context context, String preferenceName, Class<T> cLass, Cache<T> cache) {
        this((Preferences) (new Preferences(context).getFile(preferenceName)), cLass, cache);
    }

    public SharedPreferenceRepository(Preferences preferences, Class<T> cLass, Cache<T> cache) {
        // Only preferences is checked, because every method uses it without a null test; cache may
        // be null.
        if (preferences == null) {
            throw new IllegalArgumentException("Submitted Preferences instance can not be NULL");
        }
        this.cLass = cLass;
        this.preferences = preferences;
        this.cache = cache;
    }

    public boolean isUseCache() {
        return cache != null;
    }

    private String getId(T entity) {
        // Key is the IDHolder id when the entity implements it, otherwise the text of
        // ToolKits.computeSignature(entity), so two such entities with equal signatures share one
        // entry.
        return entity instanceof IDHolder ? ((IDHolder) entity).getId() : ("" + ToolKits.computeSignature(entity));
    }

    @Override
    public void persist(T entity) {
        String id = getId(entity);
        if (cache != null) {
            cache.put(id, entity);
        }
        // save under an existing key overwrites it, so persist and merge do the same work.
        preferences.save(id, entity);
    }

    @Override
    public T merge(T entity) {
        String id = getId(entity);
        if (cache != null) {
            cache.put(id, entity);
        }
        preferences.save(id, entity);
        return entity;
    }

    @Override
    public void persist(List<T> entities) {
        for (T i : entities) {
            // One save per item; nothing is batched.
            persist(i);
        }
    }

    @Override
    public List<T> merge(List<T> entities) {
        for (T i : entities) {
            merge(i);
        }
        return entities;
    }

    @Override
    public T findById(String id) {
        T t = cache != null ? cache.get(id) : null;
        // A cache hit never reads the file; a value loaded from the file is not put into the
        // cache.
        return t == null ? preferences.load(id, cLass) : t;
    }

    @Override
    public List<T> findAll() {
        // A non-empty cache is taken as complete, so entries that are only in the file are not
        // returned.
        if (cache != null && !cache.isEmpty()) {
            return new ArrayList<>(cache.values());
        } else {
            Map<String, ?> rawValues = preferences.getAll();
            Gson gson = new Gson();
            List<T> items = new ArrayList<>();
            for (Map.Entry<String, ?> entry : rawValues.entrySet()) {
                // Every value in the file is parsed as JSON for cLass, so the file must hold only
                // entries of this type.
                T item = gson.fromJson(entry.getValue().toString(), cLass);
                items.add(item);
                if (cache != null) {
                    cache.put(entry.getKey(), item);
                }
            }
            // The cache was empty, so its values now match items, though their order follows the
            // cache.
            return cache != null ? new ArrayList<>(cache.values()) : items;
        }

    }

    @Override
    public int deleteAll() {
        // Count is taken before clearing; with a cache it is the cache size, which can differ from
        // the number of entries in the file.
        int count = cache != null ? cache.size() : preferences.length();
        if (cache != null) {
            cache.clear();
        }
        preferences.clear();
        return count;
    }

    @Override
    public boolean deleteById(String id) {
        boolean removedFromCache = cache != null && cache.remove(id) != null;
        // preferences.clear is the left operand, so it always runs; the result is true if either
        // store held the id.
        return preferences.clear(id) || removedFromCache;
    }

    @Override
    public List<T> find(boolean distinct, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return null;
    }

    @Override
    public int update(ContentValues values, String selection, String[] whereArgs, String groupBy, String having) {
        return 0;
    }

    @Override
    public int delete(String selection, String[] whereArgs, String groupBy, String having) {
        return 0;
    }


}
