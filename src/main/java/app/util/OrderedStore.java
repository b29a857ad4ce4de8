/*
 * Implements Cache with a LinkedHashMap. values() follows insertion order, and putting an existing
 * key replaces its value without moving it; put and remove return the previous value or null.
 */
package app.util;

import app.storage.Cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class OrderedStore implements Cache {	
	HashMap map = new LinkedHashMap();
	@Override
	public Object get(String key) {
		return map.get(key);
	}
	@Override
	public Object remove(String key) {
		Object removed =  map.get(key);
		map.remove(key);
		return removed;
	}
	@Override
	public Object put(String key, Object value) {
		return map.put(key, value);
	}
	@Override
	public int clear() {
		// Returns how many entries were dropped.
		int l = size();
		map.clear();
		return l;
	}
	@Override
	public boolean containsKey(String key) {
		return map.containsKey(key);
	}
	@Override
	public boolean isEmpty() {
		return map.isEmpty();
	}
	@Override
	public int size() {
		return map.size();
	}
	@Override
	public Collection values() {
		return map.values();
	}
}
