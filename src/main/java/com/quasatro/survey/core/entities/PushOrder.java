/*
 * Pairs a copy sheet with the repository it should reach, under an id that FileIoPusher uses as
 * the file name.
 */
package com.quasatro.survey.core.entities;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.utils.ToolKits;

/**
 * A copy sheet to send to a repository.
 */
public class PushOrder {
    final String id;
    final Repository repository;
    final CopySheet copySheet;

    public PushOrder(Repository repository, CopySheet copySheet) {
        // The id comes from ToolKits.generateID when the caller gives none.
        this(ToolKits.generateID(), repository, copySheet);
    }

    public PushOrder(String id, Repository repository, CopySheet copySheet) {
        this.id = id;
        this.repository = repository;
        this.copySheet = copySheet;
    }

    public String getId() {
        return id;
    }

    public Repository getRepository() {
        return repository;
    }

    public CopySheet getCopySheet() {
        return copySheet;
    }

    @Override
    public String toString() {
        // The text form is the JSON of the order's fields.
        return ToolKits.toJson(this);
    }
}
