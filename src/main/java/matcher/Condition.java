package matcher;

/**
 * A test on a single value.
 */
@FunctionalInterface
public interface Condition {
    boolean matches(Object value);
}
