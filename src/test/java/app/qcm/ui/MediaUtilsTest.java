package app.qcm.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.android.quasatro.core.app.editor.EditorContext;
import com.android.quasatro.core.app.editor.EditorSnapshotManager;
import com.android.quasatro.core.providers.QcmFileContentProvider;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import promise.Promise;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static class Editing implements EditorContext {
        final QcmFile file;
        final List added = new ArrayList(), removed = new ArrayList();

        Editing(QcmFile file) {
            this.file = file;
        }

        public boolean isPermissionProtected() {
            return false;
        }

        public EditorSnapshotManager.SnapshotHandle getDescriptor() {
            return null;
        }

        public List getOwnerPasswordProviders() {
            return removed;
        }

        public QcmFile getQcmFile() {
            return file;
        }

        public List getUserPasswordProviders() {
            return added;
        }

        public Bundle getExtras() {
            return new Bundle();
        }
    }

    @Test
    public void anImageFileIsAddedToAQuestion() throws Exception {
        File image = folder.newFile("map.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        QcmFile project = Quasatro.newQcmFile("file://" + folder.newFolder("media").getAbsolutePath() + "/");
        Qcm qcm = new Qcm(new Qcm.Question("Where is Lima?"));
        qcm.addProposition(new Qcm.Proposition("Peru", true));
        project.append(qcm);
        Editing editing = new Editing(project);

        Promise promise = MediaUtils.createEditorPromise(RuntimeEnvironment.getApplication(), editing,
                Pair.create(qcm, qcm.getQuestion()), image.getAbsolutePath(), "images");
        CountDownLatch done = new CountDownLatch(1);
        promise.onComplete(result -> done.countDown());
        long end = System.currentTimeMillis() + 10000;
        while (done.getCount() > 0 && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            done.await(50, TimeUnit.MILLISECONDS);
        }

        assertTrue(String.valueOf(promise.getError()), promise.isSuccess());
        String path = (String) promise.getResult();
        assertNotNull(qcm.getQuestion().getImageUri());
        assertEquals(1, editing.added.size());
        assertEquals(path, editing.added.get(0));
    }

    @Test
    public void aSoundOfAPackageIsReadThroughTheQcmFileProvider() throws Exception {
        QcmFile project = Quasatro.newQcmFile("file://" + folder.newFolder("sounds").getAbsolutePath() + "/");
        project.append(new Qcm(new Qcm.Question("Where is Lima?")).addProposition(new Qcm.Proposition("Peru", true)));
        Quasatro.save(project);
        byte[] sound = {73, 68, 51, 3, 0, 0, 0, 0, 0, 0};
        QPackage.Section.Entry entry = project.getResource().getEntry("res/sounds/rain.mp3");
        entry.writeBytes(sound);

        Uri uri = QcmFileContentProvider.getEntryUri(RuntimeEnvironment.getApplication(), entry);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            assertArrayEquals(sound, in.readAllBytes());
        }
    }
}
