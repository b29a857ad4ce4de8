package accessors;

/**
 * Stores a value given to it.
 */
public interface Setter<T> {
    void set(T value);
}
