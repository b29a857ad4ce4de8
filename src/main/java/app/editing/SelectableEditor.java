package app.editing;

import app.qcm.editor.QcmEditorFragment;

import com.android.quasatro.core.app.editor.EditorContext;
import com.android.quasatro.core.app.editor.EditorSnapshotManager;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;

import java.util.List;

/**
 * An editor that shows one page per question and keeps the resources that its pages add and
 * remove until the package is saved. As an EditorContext, its new resources are the ones to
 * append and its removed resources the ones to delete.
 */
public interface SelectableEditor extends EditorContext {
    QcmFile getEditingFile();

    Bundle getEditorMetadata();

    List getResourcesToAppend();

    List getResourcesToDelete();

    EditorSnapshotManager.SnapshotHandle getSnapshotHandle();

    QcmEditorFragment getEditorFragment(int position);

    QcmEditorFragment reloadPage(int position);

    int getCount();

    boolean hasChanges();

    void refresh();

    void removeItemAt(int position);

    default int getItemCount() {
        return getCount();
    }

    default QcmEditorFragment getItemFragment(int position) {
        return getEditorFragment(position);
    }

    default void notifyChanged() {
        refresh();
    }

    @Override
    default QcmFile getQcmFile() {
        return getEditingFile();
    }

    @Override
    default Bundle getExtras() {
        return getEditorMetadata();
    }

    @Override
    default List getUserPasswordProviders() {
        return getResourcesToAppend();
    }

    @Override
    default List getOwnerPasswordProviders() {
        return getResourcesToDelete();
    }

    @Override
    default EditorSnapshotManager.SnapshotHandle getDescriptor() {
        return getSnapshotHandle();
    }

    /**
     * As an EditorContext, this tells whether the editor holds changes not yet saved (a snapshot
     * is stored only then).
     */
    @Override
    default boolean isPermissionProtected() {
        return hasChanges();
    }
}
