/*
 * Runs on a device runner and checks that a built package is signed with the registered user. It
 * saves a user, writes a one-question qcm file into a temporary folder and builds it with the
 * QcmMaker builder. It then checks that the output exists at the returned file URI and names the
 * saved user as its author. The user must be saved before the build, because that is the user the
 * test name says the package is signed with.
 */
package com.android.qmaker.core.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.quasatro.core.entities.User;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import app.core.QuasatroApp;
import host.DeviceRunner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

import java.io.File;
import java.net.URI;

@RunWith(DeviceRunner.class)
public class QBuilderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void buildSignsThePackageWithTheRegisteredUser() throws Exception {
        User user = new User("7", "ada@example.org", null);
        user.setName("Lovelace");
        // Must precede the build below so the build sees this user.
        QuasatroApp.saveUser(user);

        File source = new File(folder.getRoot(), "capitals.qcm");
        QcmFile file = Quasatro.newQcmFile("file://" + source.getAbsolutePath());
        file.setTitle("Capitals");
        file.append(new Qcm(new Qcm.Question("Capital of Cameroon?"))
                .addProposition(new Qcm.Proposition("Yaounde", true)));
        file.save();

        QPackage built = QcmMaker.builder().build(QcmMaker.reader().read(source), false);
        // File(URI) accepts only absolute file: URIs and throws IllegalArgumentException
        // otherwise, so the built package must report a file URI.
        File target = new File(URI.create(built.getUriString()));
        assertTrue(target.exists());
        // The package is read back from disk, so the author name checked is the one actually
        // written.
        assertEquals("Lovelace", QcmMaker.reader().read(target).getSummary().getAuthor().name);
    }
}
