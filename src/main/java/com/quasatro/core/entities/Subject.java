/*
 * A titled entity with an optional icon URI and description, all editable through setters.
 * Equality and hashing use only the id and title, and copy asks ToolKits for an instance of the
 * runtime class, so subclasses copy as their own type.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.Describable;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.Itemizable;
import com.quasatro.core.utils.ToolKits;

import java.util.Objects;

public class Subject extends Entity implements EditableIconItem, Describable, Itemizable {
    String title;
    String iconUri;
    String description;

    public Subject() {
        super();
    }

    public Subject(String id, String title) {
        super(id);
        this.title = title;
    }

    public Subject(String id, String title, String iconUri, String description) {
        this(id, title);
        this.iconUri = iconUri;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getIconUri() {
        return iconUri;
    }

    @Override
    public void setIconUri(String iconUri) {
        this.iconUri = iconUri;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Subject copy() {
        return ToolKits.copy(this, getClass());
    }

    public static Subject copy(Subject subject) {
        // Returns null for a null subject instead of throwing.
        return subject != null ? subject.copy() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Subject)) return false;
        Subject subject = (Subject) o;
        // Icon and description are ignored, and instanceof lets a subclass compare equal to a
        // Subject with the same id and title.
        return Objects.equals(id, subject.id) && Objects.equals(title, subject.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title);
    }

    @Override
    public String toString() {
        // Falls back to the id when there is no title; with both null it returns the text null.
        return title != null ? title : String.valueOf(id);
    }
}
