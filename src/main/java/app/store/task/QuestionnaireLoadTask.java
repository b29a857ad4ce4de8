/*
 * Validates the editor's Qcm items, drops the invalid empty ones on the main thread, and saves the
 * questionnaire package unless its signature is unchanged. The worker walks the editor fragments
 * and records each invalid one with its position in a LoadResult. It then posts the removal to the
 * main looper and blocks on a latch until the removal finishes. After trimming the memory cache it
 * compares signatures, deletes pending resource entries inside a transaction, saves through the
 * saver chosen by extension, and deletes the editor's snapshot.
 */
package app.store.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.android.quasatro.core.app.editor.EditorContext;
import com.android.quasatro.core.app.editor.EditorSnapshotManager;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import background.BackgroundTask;
import app.qcm.editor.QcmEditorFragment;
import app.storage.MemoryCache;
import app.util2.StringUtils;
import editor.DocumentFactory;
import app.editing.SelectableEditor;
import promise.Promise;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class QuestionnaireLoadTask extends BackgroundTask<QuestionnaireLoadTask.LoadResult> {

    /**
     * Set from argument 1. Inside execute a local named editor shadows this field, so this.editor
     * is used wherever a non-selectable context must also work.
     */
    EditorContext editor;

    final Handler mainHandler = new Handler(Looper.getMainLooper());


    /**
     * Runs on the main thread. Each Qcm's index is looked up in the questionnaire at removal time,
     * and Qcms that are not found are skipped. The latch countdown comes last, after
     * notifyChanged, because execute waits on it.
     */
    private static void removeQcmsFromEditor(List<Qcm> invalidItems, Questionnaire qaire, SelectableEditor selectableEditor, CountDownLatch latch) {
        int realIdx;
        for (Qcm qcm : invalidItems) {
            realIdx = qaire.indexOfQcm(qcm);

            if (realIdx >= 0) {
                selectableEditor.removeItemAt(realIdx);
            }
        }

        selectableEditor.notifyChanged();

        latch.countDown();

    }


    @Override
    protected LoadResult execute(Promise.TaskContext ctx) throws LoadException, IOException, InterruptedException {
        Looper.prepare();
        Context context = (Context) ctx.get(0);
        editor = (EditorContext) ctx.get(1);
        Questionnaire uiQaire = (Questionnaire) ctx.get(2);
        String currentSignature = ctx.getString(3);
        // Trailing arguments are optional and detected by ctx.length(). With 5 arguments, name is
        // read, ext stays null, overwrite defaults to true and the delete list stays null.
        String name = ctx.length() < 5 ? null : ctx.getString(4);
        String ext = ctx.length() < 6 ? null : ctx.getString(5);
        boolean overwrite = ctx.length() < 7 ? true : ctx.getBoolean(6);

        List<String> resourceFilesToDelete = ctx.length() < 8 ? null : (List<String>) ctx.getArgumentOrDefault(7, List.class, null);


        QcmFile qcmFile = editor.getQcmFile();
        // A missing saver name is replaced by the default one
        ext = TextUtils.isEmpty(ext) ? "default" : ext;

        boolean isFullEditor = editor instanceof SelectableEditor;
        // Only a SelectableEditor is validated and pruned. For any other EditorContext this local
        // is null and the validation loop is skipped.
        SelectableEditor editor = isFullEditor ? (SelectableEditor) this.editor : null;

        LoadResult result = new LoadResult();
        result.questionnaire = uiQaire != null ? uiQaire : (qcmFile == null ? null : qcmFile.getQuestionnaire());


        final List<Qcm> invalidItems = new ArrayList<>();

        if (editor != null) {
            QcmEditorFragment fragment;
            for (int i = 0; i < editor.getItemCount(); i++) {
                fragment = editor.getItemFragment(i);
                if (fragment == null) {
                    continue;
                }
                // An invalid fragment without content is queued for removal and recorded through
                // addAdded. An invalid fragment with content stays in the editor and is recorded
                // through addRemoved. clearResources runs on every visited fragment, valid or not.
                boolean validated = fragment.validate();
                if (!validated) {
                    if (!fragment.hasContent()) {
                        invalidItems.add(fragment.getQcm());
                        result.addAdded(fragment, i);
                    } else {
                        result.addRemoved(fragment, i);
                    }
                }
                fragment.clearResources();
            }
        }

        // With 3 Qcms that are all invalid and empty, this throws code 1. With 2 of the 3, those 2
        // are removed below and saving continues.
        if (invalidItems.size() == result.questionnaire.getQcms().size()) {
            throw new LoadException(1, "The submitted questionnaire has no Qcm well defined inside");
        }

        if (!invalidItems.isEmpty()) {


            if (editor != null) {
                final CountDownLatch latch = new CountDownLatch(1);
                final SelectableEditor ed = editor;
                mainHandler.post(() -> removeQcmsFromEditor(invalidItems, result.questionnaire, ed, latch));
                // Blocks the worker until removeQcmsFromEditor counts down, so the signature below
                // is computed after the removals.
                latch.await();
            }
        }


        MemoryCache.evictToLimit();

        String newSignature = result.questionnaire.computeSignature();
        // A non-empty, unchanged signature returns early: nothing is written and no resources are
        // deleted.
        if (!StringUtils.isEmpty(currentSignature) && currentSignature.equals(newSignature)) {
            result.signature = currentSignature;
            return result;
        }
        DocumentFactory.FileSaver saver = DocumentFactory.findSaverOrDefault(ext, DocumentFactory.defaultSaver);
        // Without an explicit list, the paths gathered in the editor's owner list by
        // ResourceUpdateTask.markUsed are deleted.
        resourceFilesToDelete = resourceFilesToDelete == null ? this.editor.getOwnerPasswordProviders() : resourceFilesToDelete;
        if (!resourceFilesToDelete.isEmpty()) {
            // Deletions happen inside a transactional block before the save. Paths with no entry
            // are skipped.
            qcmFile.beginTransactionalChanges();
            for (String entryPath : resourceFilesToDelete) {
                QPackage.Section.Entry entry = this.editor.getQcmFile().getResource().getEntry(entryPath);
                if (entry != null) {
                    entry.delete();
                }
            }
            qcmFile.endTransactionalChanges(false);
        }
        saver.save(context, qcmFile, name, overwrite);
        result.signature = result.questionnaire.getLastComputedSignature();
        EditorSnapshotManager.SnapshotHandle snapshotHandle = this.editor.getDescriptor();

        if (snapshotHandle != null) {
            snapshotHandle.delete(this.editor);
        }
        return result;
    }

    public static class LoadException extends Exception {

        int code;

        LoadException(int code, String message) {
            this(code, message, null);
        }

        LoadException(int code, String reason, Throwable throwable) {
            super(reason, throwable);
            this.code = code;

        }
    }

    /**
     * indexMap keeps each fragment's editor position from validation time. Both add methods ignore
     * duplicates, so the first position recorded is kept.
     */
    public static class LoadResult {
        final List<QcmEditorFragment> addedItems = new ArrayList<>();
        final List<QcmEditorFragment> removedItems = new ArrayList<>();
        Questionnaire questionnaire;
        HashMap<QcmEditorFragment, Integer> indexMap = new HashMap<>();
        String signature;

        private void addRemoved(QcmEditorFragment qcmEditorFragment, int i) {
            if (!removedItems.contains(qcmEditorFragment)) {
                this.removedItems.add(qcmEditorFragment);

                indexMap.put(qcmEditorFragment, i);
            }
        }

        private void addAdded(QcmEditorFragment qcmEditorFragment, int i) {
            if (!addedItems.contains(qcmEditorFragment)) {
                this.addedItems.add(qcmEditorFragment);
                indexMap.put(qcmEditorFragment, i);

            }
        }

        public String getSignature() {
            return signature;
        }
    }
}
