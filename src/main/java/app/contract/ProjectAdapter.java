package app.contract;

/**
 * Adapts the projects of the editor engine for display.
 */
public interface ProjectAdapter {
}
