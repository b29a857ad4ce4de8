/*
 * Declares a string-keyed object store with lookup, insertion, removal, bulk clearing and size
 * queries.
 */
package app.storage;

import java.util.Collection;

public interface Cache {
    Object get(String key);
    Object remove(String key);
    Object put(String key, Object value);
    int clear();
    boolean containsKey(String key);
    boolean isEmpty();
    int size();
    Collection values();
}
