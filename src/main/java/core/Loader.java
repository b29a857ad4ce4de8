package core;

/**
 * Base of the loaders.
 */
public abstract class Loader {
}
