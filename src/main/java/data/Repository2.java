/*
 * Keeps objects of one class as JSON strings in a named preferences file, with a shared cache as
 * the readable view. The constructor fills the cache from the file, add writes the JSON and the
 * cache entry under the same key, and find, findAll, contains and size consult the cache only.
 * Keys are whatever a subclass's toKey returns, turned to text with String.valueOf.
 */
package data;

import android.content.Context;

import app.callbacks.ItemProvider;
import app.storage.Cache;
import app.storage.PrefsHelper;

import json.JsonMapper;

import providers.KeyedProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A named store of objects of one type. Each object is written as JSON in the preferences file of
 * that name, under the key that toKey gives; the cache keeps the objects read or written.
 */
public abstract class Repository2 implements ItemProvider, KeyedProvider {
    final PrefsHelper store;
    final Class type;
    final Cache cache;
    final JsonMapper mapper = new JsonMapper();

    public Repository2(Context context, String name, Class type, Cache cache) {
        this.store = new PrefsHelper(context).withName(name);
        this.type = type;
        this.cache = cache;
        load();
    }

    public abstract Object toKey(Object entry);

    /**
     * Keys already in the cache are left alone, so objects cached before this store is built win
     * over their stored JSON; null values are skipped.
     */
    private void load() {
        Map<String, ?> all = store.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            if (entry.getValue() != null && !cache.containsKey(entry.getKey()))
                cache.put(entry.getKey(), mapper.fromJson(entry.getValue().toString(), type));
        }
    }

    @Override
    public Object getKey(Object item) {
        return toKey(item);
    }

    public void add(Object entry) {
        String key = String.valueOf(toKey(entry));
        store.putString(key, mapper.toJson(entry));
        cache.put(key, entry);
    }

    @Override
    public void save(Object item) {
        add(item);
    }

    @Override
    public List findAll() {
        return new ArrayList(cache.values());
    }

    public Object find(String key) {
        return cache.get(key);
    }

    @Override
    public boolean contains(String key) {
        return cache.containsKey(key);
    }

    @Override
    public boolean delete(String key) {
        // A key not in the cache returns false without touching the preferences; otherwise the
        // result is the preferences helper's removal result.
        if (!cache.containsKey(key))
            return false;
        cache.remove(key);
        return store.remove(key);
    }

    public int size() {
        return cache.size();
    }
}
