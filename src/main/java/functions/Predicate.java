package functions;

/**
 * Tells whether a value is kept.
 */
@FunctionalInterface
public interface Predicate<T> {
    boolean apply(T value);
}
