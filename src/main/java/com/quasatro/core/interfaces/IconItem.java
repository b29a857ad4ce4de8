/*
 * A describable item that also exposes a title and icon URI.
 */
package com.quasatro.core.interfaces;

public interface IconItem extends Describable {
    String getIconUri();

    String getTitle();
}
