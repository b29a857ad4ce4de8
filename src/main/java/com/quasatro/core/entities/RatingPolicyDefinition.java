/*
 * Describes a rating policy as data: a type string, a type version, display text, an icon URI and
 * a Bundle of parameters, with an id from the Entity base. Definitions come from the nested
 * Builder, which edits a private copy and hands out a fresh copy on each build, or from the
 * three-argument constructor that generates an id. getSignature weighs type, version and
 * parameters only, while equals also weighs title and description. The data bundle is created
 * lazily by getData, so even reads can attach an empty bundle.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.interfaces.SignatureHolder;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.ToolKits;

import java.util.Map;
import java.util.Objects;

/**
 * What a rating policy is made of: its type (naming the factory that builds it), the type
 * version, a title, a description and the parameters the type reads.
 */
public class RatingPolicyDefinition extends Entity implements IconItem, SignatureHolder {
    String type;
    String typeVersion;
    String title;
    String description;
    String iconUri;
    boolean preferEmbeddedDescription;
    /**
     * Null until getData first runs; setData with null sets it back to null.
     */
    Bundle data;

    public RatingPolicyDefinition() {
        super();
    }

    public RatingPolicyDefinition(String type, String typeVersion, Bundle data) {
        super(ToolKits.generateID(null));
        this.type = type;
        this.typeVersion = typeVersion;
        this.data = data;
    }

    public String getType() {
        return type;
    }

    public String getTypeVersion() {
        return typeVersion;
    }

    public float getTypeVersionNumber() {
        try {
            // A missing or unparsable version counts as 1: "2.5" gives 2.5f, while "v2" gives 1f.
            return typeVersion != null ? Float.parseFloat(typeVersion) : 1f;
        } catch (NumberFormatException e) {
            return 1f;
        }
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIconUri() {
        return iconUri;
    }

    public long getCreationTime() {
        return getCreatedAtTimeStamp();
    }

    /**
     * A hash of what rates: the type, its version and its parameters.
     */
    @Override
    public String getSignature() {
        // Title, description, icon and preferEmbeddedDescription are left out, so renaming keeps
        // the signature. Because getData swaps a null bundle for an empty one, null and empty data
        // hash alike; a null type enters as the text null.
        return ToolKits.hash(type + ":" + typeVersion + ":" + ToolKits.toJson(getData()));
    }

    public boolean shouldPreferEmbeddedDescription() {
        return preferEmbeddedDescription;
    }

    public Bundle getData() {
        // A getter with a side effect: the first call on a null field stores a new empty bundle.
        if (data == null)
            data = new Bundle();
        return data;
    }

    public Builder buildUpon() {
        return new Builder(this);
    }

    public RatingPolicyDefinition copy() {
        return ToolKits.copy(this, RatingPolicyDefinition.class);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RatingPolicyDefinition)) return false;
        RatingPolicyDefinition that = (RatingPolicyDefinition) o;
        // The id, icon URI and preferEmbeddedDescription are ignored, so definitions with
        // different ids can be equal; getData on both sides may attach empty bundles.
        return Objects.equals(type, that.type) && Objects.equals(typeVersion, that.typeVersion)
                && Objects.equals(title, that.title) && Objects.equals(description, that.description)
                && Objects.equals(getData(), that.getData());
    }

    @Override
    public int hashCode() {
        // Leaves data out, which still gives equal objects equal hashes, since equals checks these
        // four fields too.
        return Objects.hash(type, typeVersion, title, description);
    }

    @Override
    public String toString() {
        return ToolKits.toJson(this);
    }

    public static class Builder {
        protected final RatingPolicyDefinition definition;

        public Builder() {
            this.definition = new RatingPolicyDefinition();
            // Generated here, so a definition built from scratch carries a fresh id.
            this.definition.id = ToolKits.generateID(null);
        }

        public Builder(String type, String typeVersion) {
            this();
            definition.type = type;
            definition.typeVersion = typeVersion;
        }

        public Builder(RatingPolicyDefinition source) {
            // Works on a copy, so editing the builder never changes the source definition.
            this.definition = source.copy();
        }

        public Builder setType(String type) {
            definition.type = type;
            return this;
        }

        public Builder setTypeVersion(String typeVersion) {
            definition.typeVersion = typeVersion;
            return this;
        }

        public Builder setTitle(String title) {
            definition.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            definition.description = description;
            return this;
        }

        public Builder setIconUri(String iconUri) {
            definition.iconUri = iconUri;
            return this;
        }

        public Builder setPreferEmbeddedDescription(boolean prefer) {
            definition.preferEmbeddedDescription = prefer;
            return this;
        }

        public Builder setData(Map<String, Object> data) {
            // A null map clears the data; getData later turns that into an empty bundle.
            definition.data = data != null ? new Bundle(data) : null;
            return this;
        }

        public Builder put(String key, Object value) {
            // Goes through getData so the first put creates the bundle.
            definition.getData().put(key, value);
            return this;
        }

        public RatingPolicyDefinition build() {
            // Returns a copy, so the builder can keep being edited or build again without changing
            // definitions already handed out.
            return definition.copy();
        }
    }
}
