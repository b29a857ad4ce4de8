/*
 * Named difficulty rung with a title, an icon and a description, carrying the Entity id and dates.
 * Levels sort by difficulty. Equality and hashCode use only id, title and difficulty, so levels
 * differing only in icon, description, dates or extras are equal.
 */
package com.quasatro.core.entities;

import com.quasatro.core.interfaces.Describable;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.Itemizable;
import com.quasatro.core.utils.ToolKits;

import java.util.Objects;

public class KnowledgeLevel extends Entity implements EditableIconItem, Describable, Itemizable, Comparable<KnowledgeLevel> {
    String title;
    String iconUri;
    String description;
    /**
     * -1 when built without a difficulty, so such a level sorts before every level with difficulty
     * 0 or more.
     */
    int difficulty = -1;

    public KnowledgeLevel() {
        super();
    }

    public KnowledgeLevel(String id, int difficulty) {
        super(id);
        this.difficulty = difficulty;
    }

    public KnowledgeLevel(String id, String title, int difficulty) {
        this(id, difficulty);
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(int difficulty) {
        this.difficulty = difficulty;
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

    public KnowledgeLevel copy() {
        // getClass() is passed, so the copy is asked for as the runtime class of this level.
        return ToolKits.copy(this, getClass());
    }

    public static KnowledgeLevel copy(KnowledgeLevel level) {
        return level != null ? level.copy() : null;
    }

    @Override
    public int compareTo(KnowledgeLevel o) {
        // Compares difficulty only, so compareTo returns 0 for levels that equals may call
        // different; o must not be null.
        return Integer.compare(difficulty, o.difficulty);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof KnowledgeLevel)) return false;
        KnowledgeLevel level = (KnowledgeLevel) o;
        return difficulty == level.difficulty && Objects.equals(id, level.id) && Objects.equals(title, level.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, title, difficulty);
    }

    @Override
    public String toString() {
        // Without a title the id text is used, and that is "null" when the id is null too.
        return title != null ? title : String.valueOf(id);
    }
}
