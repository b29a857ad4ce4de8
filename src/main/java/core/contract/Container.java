package core.contract;

/**
 * Something that holds items.
 */
public interface Container {
}
