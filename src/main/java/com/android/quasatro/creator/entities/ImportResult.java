package com.android.quasatro.creator.entities;

import java.util.List;

/**
 * What an import produced: the questions, the package resource entries that they name, the
 * contributors of the source and the source type ("qcm" for a package, "qxt" for a text).
 */
public class ImportResult {
    public final List zalmeRel;
    public final List resourceEntries;
    public final List contributors;
    public final String sourceType;

    public ImportResult(List qcms) {
        this(qcms, null, null, null);
    }

    public ImportResult(List qcms, List resourceEntries, List contributors, String sourceType) {
        this.zalmeRel = qcms;
        this.resourceEntries = resourceEntries;
        this.contributors = contributors;
        this.sourceType = sourceType;
    }

    public boolean hasResources() {
        return resourceEntries != null && !resourceEntries.isEmpty();
    }

    /**
     * The number of questions imported.
     */
    public int contentLength() {
        return zalmeRel == null ? 0 : zalmeRel.size();
    }
}
