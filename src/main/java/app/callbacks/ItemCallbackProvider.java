package app.callbacks;

/**
 * Store behind an item edit dialog: saves the edited item and finds items by title.
 */
public interface ItemCallbackProvider<T> {
    void save(T item);

    T findByTitle(String title, boolean strictlyEquals);
}
