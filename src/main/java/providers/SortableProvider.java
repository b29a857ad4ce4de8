package providers;

/**
 * A store whose items keep an order that the user may change.
 */
public interface SortableProvider<T> {
    void move(T from, T to);
}
