package app.api;

/**
 * Content that tells whether it has nothing to show.
 */
public interface EmptyStateSource {
    boolean isEmptyContent();
}
