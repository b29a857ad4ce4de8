package callbacks;

/**
 * Gives the password to use for an item, or null when none is known.
 */
@FunctionalInterface
public interface PasswordProvider<T> {
    String getPassword(T item);
}
