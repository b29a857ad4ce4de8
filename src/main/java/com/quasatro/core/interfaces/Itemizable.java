package com.quasatro.core.interfaces;

/**
 * An item listed by its title and description.
 */
public interface Itemizable extends Describable {
    String getTitle();
}
