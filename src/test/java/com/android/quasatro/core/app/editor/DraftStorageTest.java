package com.android.quasatro.core.app.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import app.store.task.QuestionnaireLoadTask;
import editor.DocumentFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import promise.Promise;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DraftStorageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static class Editing implements EditorContext {
        final QcmFile file;
        final boolean changed;

        Editing(QcmFile file, boolean changed) {
            this.file = file;
            this.changed = changed;
        }

        public boolean isPermissionProtected() {
            return changed;
        }

        public EditorSnapshotManager.SnapshotHandle getDescriptor() {
            return null;
        }

        public List getOwnerPasswordProviders() {
            return new ArrayList();
        }

        public QcmFile getQcmFile() {
            return file;
        }

        public List getUserPasswordProviders() {
            return new ArrayList();
        }

        public Bundle getExtras() {
            return new Bundle();
        }
    }

    QcmFile newProject() throws Exception {
        QcmFile project = Quasatro.newQcmFile("file://" + folder.newFolder("project").getAbsolutePath() + "/");
        Qcm qcm = new Qcm(new Qcm.Question("Where is Lima?"));
        qcm.addProposition(new Qcm.Proposition("Peru", true));
        project.append(qcm);
        return project;
    }

    static void settle(Promise promise) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!promise.isCompleted() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void anEditInProgressIsKeptAsADraftUntilItIsDeleted() throws Exception {
        DraftStorage drafts = new DraftStorage(folder.newFolder("drafts"));
        EditorRegistry.getInstance().setDraftStorage(drafts);
        Editing editing = new Editing(newProject(), true);
        String uri = editing.getQcmFile().getUriString();
        EditorSnapshotManager.SnapshotHandle handle = EditorSnapshotManager.getInstance().getDefaultHandle();

        settle(handle.save(editing));
        assertTrue(drafts.getFile(uri).exists());
        EditorSnapshotManager.EditorSnapshot draft = handle.getSnapshot(editing);
        assertNotNull(draft);
        assertEquals(1, draft.getQcmCount());
        assertEquals("Where is Lima?", ((Qcm) draft.getZalmeRel().get(0)).getLabel());

        settle(handle.deleteByUri(uri));
        assertFalse(drafts.getFile(uri).exists());
    }

    @Test
    public void anEditorWithoutChangesLeavesNoDraft() throws Exception {
        DraftStorage drafts = new DraftStorage(folder.newFolder("drafts"));
        EditorRegistry.getInstance().setDraftStorage(drafts);
        Editing editing = new Editing(newProject(), false);

        Promise saved = EditorSnapshotManager.getInstance().getDefaultHandle().save(editing);
        settle(saved);

        assertFalse(saved.isSuccess());
        assertFalse(drafts.getFile(editing.getQcmFile().getUriString()).exists());
    }

    @Test
    public void aSaveWithoutAQuestionnaireSavesTheEditorsOwn() throws Exception {
        Editing editing = new Editing(newProject(), true);
        Promise saved = DocumentFactory.createEditor(RuntimeEnvironment.getApplication(), editing, null, null, null, false, null, null, true, null);
        settle(saved);

        assertTrue(String.valueOf(saved.getError()), saved.isSuccess());
        assertNotNull(((QuestionnaireLoadTask.LoadResult) saved.getResult()).getSignature());
    }
}
