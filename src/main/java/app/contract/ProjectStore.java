package app.contract;

/**
 * Keeps the projects of the editor engine.
 */
public interface ProjectStore {
}
