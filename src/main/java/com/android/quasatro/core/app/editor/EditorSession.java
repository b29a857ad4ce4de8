package com.android.quasatro.core.app.editor;

import java.io.File;

/**
 * An editor at work on a package: its draft is the snapshot file kept for that package.
 */
public interface EditorSession {
    File getDraftFile();
}
