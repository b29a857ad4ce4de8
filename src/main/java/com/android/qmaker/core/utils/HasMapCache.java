/*
 * Stores cached values by string key in a LinkedHashMap behind the Cache interface, so keys and
 * values iterate in insertion order.
 */
package com.android.qmaker.core.utils;

import istat.android.base.memories.Cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Implémentation de {@link Cache} décortant {@link HashMap}
 *
 * @param <T> Le type d'objet qui doivent être cacher
 */
public class HasMapCache<T> implements Cache<T> {

    /**
     * Re-putting an existing key replaces its value but keeps its original position in iteration
     * order.
     */
    HashMap<String, T> cache = new LinkedHashMap<>();

    @Override
    public int clear() {
        // The size is read before clearing so the caller learns how many entries were dropped; an
        // empty cache returns 0.
        int size = size();
        cache.clear();
        return size;
    }

    @Override
    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    @Override
    public T get(String key) {
        return cache.get(key);
    }

    @Override
    public boolean isEmpty() {
        return cache.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        // The returned set is a live view, so removing from it also removes cache entries.
        return cache.keySet();
    }

    @Override
    public T put(String key, T value) {
        return cache.put(key, value);
    }

    @Override
    public T remove(String key) {
        // Returns null both for a missing key and for a key mapped to null.
        T obj = cache.get(key);
        cache.remove(key);
        return obj;
    }

    @Override
    public int size() {
        return cache.size();
    }

    @Override
    public Collection<T> values() {
        return cache.values();
    }
}
