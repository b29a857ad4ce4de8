package app.mapping;

/**
 * Turns a key (a uri, a path) into the name it is stored under; null means the key has none.
 */
@FunctionalInterface
public interface KeyMapper {
    String map(String key);

    default String mapKey(String key) {
        return map(key);
    }
}
