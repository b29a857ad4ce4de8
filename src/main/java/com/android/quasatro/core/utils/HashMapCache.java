/*
 * Keeps string-keyed items in one insertion-ordered map and exposes them through the Cache
 * interface, with every method reading or changing that same map. Because keys are stored in a
 * linked map, keySet and values list entries in the order their keys were first put.
 */
package com.android.quasatro.core.utils;

import istat.android.base.memories.Cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

public class HashMapCache<T> implements Cache<T> {
    /**
     * Declared as HashMap but created as LinkedHashMap, so iteration follows first insertion;
     * putting an existing key again replaces the value but keeps its place.
     */
    HashMap<String, T> cache = new LinkedHashMap<>();

    /**
     * @param signature
     * @param item
     * @see Map#put(Object, Object)
     */
    @Override
    public T put(String signature, T item) {
        return cache.put(signature, item);
    }

    /**
     * @param signature
     * @see Map#remove(Object)
     */
    @Override
    public T remove(String signature) {
        // The value is read before removal so it can be returned; a missing key and a key mapped
        // to null both give null.
        T t = cache.get(signature);
        cache.remove(signature);
        return t;
    }

    /**
     * @param key
     * @see Map#containsKey
     */
    @Override
    public boolean containsKey(String key) {
        return cache.containsKey(key);
    }

    /**
     * @param key
     * @see Map#get(Object)
     */
    @Override
    public T get(String key) {
        return cache.get(key);
    }

    @Override
    public int size() {
        return cache.size();
    }

    /**
     * @see Map#clear()
     */
    @Override
    public int clear() {
        // Size is read before clearing so the caller learns how many entries were dropped, e.g. 3
        // stored items return 3 and leave size 0.
        int size = size();
        cache.clear();
        return size;
    }

    /**
     * @see Map#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return cache.isEmpty();
    }

    /**
     * @see Map#keySet()
     */
    @Override
    public Set<String> keySet() {
        // The key set is the map's own view, so removing through it removes entries from the
        // cache.
        return cache.keySet();
    }

    /**
     * @see Map#values()
     */
    @Override
    public Collection<T> values() {
        return cache.values();
    }
}
