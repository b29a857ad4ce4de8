package app.contract;

/**
 * Reads the projects of the editor engine.
 */
public interface ProjectReader {
}
