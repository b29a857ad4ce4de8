package app.callbacks;

import java.util.List;

/**
 * A store of items that a dialog lists and edits, each item kept under a key.
 */
public interface ItemProvider {
    List findAll();

    void save(Object item);

    boolean contains(String key);

    default boolean remove(String key) {
        return delete(key);
    }

    default boolean delete(String key) {
        return false;
    }
}
