package mapping;

/**
 * Turns a source uri into the uri actually written; null keeps the source.
 */
@FunctionalInterface
public interface UriMapper {
    Object map(Object source);
}
