package com.android.qmaker.core.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.FileObserver;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyIsIndexedByIdUntilDeletedAndAnIdenticalPackageIsNotIndexedTwice() throws Exception {
        File source = new File(folder.getRoot(), "capitals.qcm");
        QcmFile file = Quasatro.newQcmFile("file://" + source.getAbsolutePath());
        file.setTitle("Capitals");
        file.append(new Qcm(new Qcm.Question("Capital of Cameroon?"))
                .addProposition(new Qcm.Proposition("Yaounde", true)));
        file.save();
        QReader reader = new QReader(RuntimeEnvironment.getApplication());
        QPackage original = reader.read(source);
        String id = original.getSummary().getId();

        File target = new File(folder.getRoot(), "copy.qcm");
        QPackage copy = reader.copy(original, "file://" + target.getAbsolutePath());
        assertTrue(target.exists());
        assertEquals(1, reader.countById(id));
        assertEquals("Capitals", reader.read(target).getSummary().getTitle());
        assertEquals(1, reader.read(target).getQuestionnaire().getQcms().size());

        assertFalse(reader.createQcmFileIndex(source));
        assertEquals(1, reader.listById(id).size());

        assertTrue(reader.delete(copy));
        assertFalse(target.exists());
        assertEquals(0, reader.countById(id));
    }

    @Test
    public void aWatchedFileThatIsDeletedIsNoLongerListed() throws Exception {
        File source = new File(folder.getRoot(), "history.qcm");
        QcmFile file = Quasatro.newQcmFile("file://" + source.getAbsolutePath());
        file.setTitle("History");
        file.append(new Qcm(new Qcm.Question("First president of Cameroon?"))
                .addProposition(new Qcm.Proposition("Ahidjo", true)));
        file.save();
        QReader reader = new QReader(RuntimeEnvironment.getApplication());
        reader.createQcmFileIndex(source);
        assertEquals(1, reader.list().size());
        assertEquals(1, reader.listUnique().size());

        assertTrue(source.delete());
        reader.onFileEvent(folder.getRoot().getAbsolutePath(), new File(folder.getRoot(), "cache").getAbsolutePath(),
                FileObserver.DELETE, source.getAbsolutePath());

        assertEquals(0, reader.list().size());
        assertEquals(0, reader.listUnique().size());
    }
}
