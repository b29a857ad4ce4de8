package com.android.quasatro.core.app.editor;

import java.io.File;

/**
 * The editor's drafts: one snapshot file per edited package, kept in the given directory.
 */
public class DraftStorage extends FileSnapshotRepository {

    public DraftStorage(File directory) {
        super(directory);
    }

    public File getFile(String uri) {
        return fileFor(uri);
    }

    public boolean remove(String uri) {
        return delete(uri);
    }
}
