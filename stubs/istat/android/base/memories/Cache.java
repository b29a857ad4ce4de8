package istat.android.base.memories;

/**
 * Stands in for istat.android.base's Cache: a keyed store of values.
 */
public interface Cache<T> {
    T put(String key, T value);

    T get(String key);

    boolean contains(String key);

    T remove(String key);

    void clear();
}
