package istat.android.base.memories;

import java.util.Collection;
import java.util.Set;

/**
 * Stands in for istat.android.base's Cache: a keyed store of values.
 */
public interface Cache<T> {
    T put(String key, T value);

    T get(String key);

    T remove(String key);

    boolean containsKey(String key);

    int size();

    /** Empties the cache and returns how many entries it held. */
    int clear();

    boolean isEmpty();

    Set<String> keySet();

    Collection<T> values();
}
