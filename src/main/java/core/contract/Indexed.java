package core.contract;

/**
 * Adds int lookup by position to Container.
 */
public interface Indexed extends Container {
    int at(int index);
}
