package com.android.qmaker.core.app.editor;

import com.android.quasatro.core.app.editor.EditorSnapshotManager;
import com.quasatro.core.io.QcmFile;

import java.util.List;

/**
 * Exposes the QcmFile being edited, its pending resource path removals and additions, and the
 * shooter that snapshots it.
 */
public interface EditorHandler {
    QcmFile getEditingQcmFile();

    /**
     * @return a list of string presenting removed resource paths related to a {@link QcmFile}
     */
    List<String> getPendingResUriToDelete();

    /**
     * @return a list of string presenting appended resource paths related to a {@link QcmFile}
     */
    List<String> getPendingResUriToAppend();

    EditorSnapshotManager.SnapshotHandle getSnapshotShooter();

    boolean hasEditingUpdate();
}
