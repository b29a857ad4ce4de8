/*
 * Holds an author's personal data and maps the EditableIconItem title, description and icon onto
 * the name, bibliography and photo uri. Two authors count as equal when their id, name and first
 * name match, whatever their other fields.
 */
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

    /**
     * Copies every field, the timestamps and, when present, the extras of the source.
     */
    public Author(Author source) {
        super(source.id);
        this.name = source.name;
        this.firstName = source.firstName;
        this.email = source.email;
        this.photoUri = source.photoUri;
        this.bibliography = source.bibliography;
        this.webSite = source.webSite;
        this.gender = source.gender;
        this.exposed = source.exposed;
        this.createdAt = source.createdAt;
        this.updatedAt = source.updatedAt;
        if (source.extras != null)
            putExtras(source.extras);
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
        // Missing parts become empty before trimming: a null first name with name "Doe" gives "
        // Doe", trimmed to "Doe", and both null give an empty string, returned as null.
        String display = ((firstName != null ? firstName : "") + " " + (name != null ? name : "")).trim();
        return display.isEmpty() ? null : display;
    }

    /**
     * The title of an author is his name.
     */
    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public void setTitle(String title) {
        this.name = title;
    }

    /**
     * The description of an author is his bibliography.
     */
    @Override
    public String getDescription() {
        return bibliography;
    }

    @Override
    public void setDescription(String description) {
        this.bibliography = description;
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
        // Relies on ToolKits.copy instead of the copy constructor.
        return ToolKits.copy(this, Author.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Author)) return false;
        Author author = (Author) o;
        // Email, photo, bibliography, web site, gender and exposed are not compared, so two
        // authors differing only there are equal; hashCode uses the same three fields, which keeps
        // it consistent with equals.
        return Objects.equals(id, author.id) && Objects.equals(name, author.name) && Objects.equals(firstName, author.firstName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, firstName);
    }

    @Override
    public String toString() {
        // Serialized as JSON.
        return ToolKits.toJson(this);
    }
}
