/*
 * Read access to an editing setup: the file, its protection state, password providers, extras and
 * snapshot handle, with editing metadata defaulting to the extras.
 */
package com.android.quasatro.core.app.editor;

import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;

import java.util.List;

public interface EditorContext {

    boolean isPermissionProtected();

    EditorSnapshotManager.SnapshotHandle getDescriptor();

    List getOwnerPasswordProviders();

    QcmFile getQcmFile();

    List getUserPasswordProviders();

    Bundle getExtras();

    default Bundle getEditingMetadata() {
        return getExtras();
    }
}
