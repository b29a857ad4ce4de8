package tools;

/**
 * Gives the password known for a package file, or null when it knows none.
 */
public interface Cache {
    String provide(Object file);
}
