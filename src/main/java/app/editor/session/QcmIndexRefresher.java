/*
 * Background task that finds each imported question's position in the editor's list and passes it
 * to syncQcmInstance, so imported pages are tracked and charged like selected ones. A question not
 * in the list gets index -1.
 */
package app.editor.session;

import com.android.quasatro.creator.activities.EditorActivity;
import com.quasatro.core.entities.Qcm;

import java.util.List;

class QcmIndexRefresher implements Runnable {

    final ImportSavedListener saver;

    QcmIndexRefresher(ImportSavedListener saver) {
        this.saver = saver;
    }

    @Override
    public void run() {
        for (Qcm qcm : (List<Qcm>) saver.importResult.zalmeRel) {
            int index = ((EditorActivity) saver.confirmListener.owner.getActivity()).getQcms().indexOf(qcm);
            saver.confirmListener.owner.syncQcmInstance(qcm, index);
        }
    }
}
