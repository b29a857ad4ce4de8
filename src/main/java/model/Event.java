package model;

/**
 * Something that happened, carrying one value.
 */
public interface Event {
    Object getValue();
}
