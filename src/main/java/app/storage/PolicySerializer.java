package app.storage;

/**
 * A store that keeps scoring policy definitions under a key computed from each definition.
 */
public interface PolicySerializer {
    Object toKey(Object definition);

    default Object serialize(Object definition) {
        return toKey(definition);
    }
}
