/*
 * An icon item whose icon URI, title and description can change.
 */
package com.quasatro.core.interfaces;

public interface EditableIconItem extends IconItem {
    void setIconUri(String iconUri);

    void setTitle(String title);

    void setDescription(String description);
}
