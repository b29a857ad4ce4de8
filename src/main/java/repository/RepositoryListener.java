package repository;

/**
 * Tells the policies that the user made (those created after the store was first seeded) from
 * the seeded ones.
 */
public interface RepositoryListener {
    boolean isNewPolicy(Object definition);

    String describe(Object definition);

    default boolean contains(Object definition) {
        return isNewPolicy(definition);
    }
}
