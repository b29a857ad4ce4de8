package com.quasatro.core.entities;

import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.utils.ToolKits;

import java.util.Objects;

public class Author extends Entity implements EditableIconItem {
    public String name;
    public String firstName;
    public String email;
    public String photoUri;
    public String bibliography;
    public String webSite;
    public String gender;
    public boolean exposed;

    public Author() {
        super();
    }

    public Author(String id, String name) {
        super(id);
        this.name = name;
    }

    public Author(String id, String name, String firstName) {
        this(id, name);
        this.firstName = firstName;
    }

    public String getName() {
        return name;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhotoUri() {
        return photoUri;
    }

    public String getBibliography() {
        return bibliography;
    }

    public String getWebSite() {
        return webSite;
    }

    public String getDisplayName() {
        String display = ((firstName != null ? firstName : "") + " " + (name != null ? name : "")).trim();
        return display.isEmpty() ? null : display;
    }

    @Override
    public String getIconUri() {
        return photoUri;
    }

    @Override
    public void setIconUri(String iconUri) {
        this.photoUri = iconUri;
    }

    public Author copy() {
        return ToolKits.copy(this, Author.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Author)) return false;
        Author author = (Author) o;
        return Objects.equals(id, author.id) && Objects.equals(name, author.name) && Objects.equals(firstName, author.firstName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, firstName);
    }

    @Override
    public String toString() {
        return ToolKits.toJson(this);
    }
}
