/*
 * Checks Qpm, which installs packages and loads them back by id. newPackage writes a one-question
 * file named after its title into a temporary folder, saves it and reads it back. After install,
 * Qpm lists one package and loads it by id from its own URI for that id. The loaded package keeps
 * its title and question, and its file exists. Installing the loaded package again does not add a
 * second entry. Loading an id never installed throws QException.
 */
package com.android.qmaker.core.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QException;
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
public class QpmTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    QPackage newPackage(String title) throws Exception {
        // Each title becomes the file name, e.g. "Capitals" gives Capitals.qcm under the temporary
        // folder.
        QcmFile file = Quasatro.newQcmFile("file://" + new File(folder.getRoot(), title + ".qcm").getAbsolutePath());
        file.setTitle(title);
        file.append(new Qcm(new Qcm.Question("Capital of Cameroon?"))
                .addProposition(new Qcm.Proposition("Yaounde", true)));
        file.save();
        // The package is read back from the saved URI, so install receives what is on disk.
        return Quasatro.read(file.getUriString());
    }

    @Test
    public void installedPackageIsListedAndLoadedByItsId() throws Exception {
        Qpm qpm = new Qpm(RuntimeEnvironment.getApplication());
        QPackage source = newPackage("Capitals");
        String id = source.getSummary().getId();

        qpm.install(source);

        assertEquals(1, qpm.list().size());
        QPackage loaded = qpm.load(id);
        // The loaded package comes from Qpm's own URI for the id, not from the source file.
        assertEquals(qpm.getUri(id), loaded.getUriString());
        assertEquals("Capitals", loaded.getSummary().getTitle());
        assertEquals(1, loaded.getQuestionnaire().getQcms().size());
        // getURI().getPath() turns the file URI into a path the File check can use.
        assertTrue(new File(loaded.getURI().getPath()).exists());

        // Reinstalling a package already installed under the same id leaves the list at one.
        qpm.install(loaded);
        assertEquals(1, qpm.list().size());
    }

    @Test
    public void loadingAnUninstalledIdFails() {
        Qpm qpm = new Qpm(RuntimeEnvironment.getApplication());
        try {
            // fail is reached only if load returns normally; the empty catch is the passing case.
            qpm.load("missing");
            fail();
        } catch (QException expected) {
        }
    }
}
