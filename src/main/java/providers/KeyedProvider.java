package providers;

/**
 * A store that keeps each item under a key computed from the item.
 */
public interface KeyedProvider {
    Object getKey(Object item);
}
