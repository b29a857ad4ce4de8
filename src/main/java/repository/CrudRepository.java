package repository;

import app.callbacks.ItemProvider;

import providers.SortableProvider;

/**
 * A store of items that can be added and reordered; a move swaps the two list positions.
 */
public interface CrudRepository extends ItemProvider, SortableProvider<Integer> {
    void add(Object entry);

    void swap(Object entry1, Object entry2);

    @Override
    default void move(Integer from, Integer to) {
        swap(from, to);
    }
}
