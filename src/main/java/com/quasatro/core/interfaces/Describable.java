/*
 * Exposes a description text for anything that can be described.
 */
package com.quasatro.core.interfaces;

public interface Describable {
    String getDescription();
}
