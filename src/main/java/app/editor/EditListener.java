package app.editor;

import com.quasatro.core.io.QcmFile;

/**
 * Told when an edit task has opened the file it edits, before the task hands the file back.
 */
public interface EditListener {
    void onOpened(QcmFile file);
}
