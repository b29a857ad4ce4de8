package com.quasatro.core.io;

import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.UriKeyPair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import crypto.SHA1Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class QcmPackageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    String newPackage(String name, String password) throws Exception {
        String uri = "file://" + new File(folder.getRoot(), name).getAbsolutePath();
        QcmFile file = Quasatro.newQcmFile(uri);
        file.setTitle("Capitals");
        file.append(new Qcm(new Qcm.Question("Capital of Cameroon?"))
                .addProposition(new Qcm.Proposition("Yaounde", true))
                .addProposition(new Qcm.Proposition("Douala", false)));
        file.append(new Qcm(new Qcm.Question("Capital of France?"))
                .addProposition(new Qcm.Proposition("Paris", true)));
        if (password != null)
            file.protect(password);
        file.save();
        return uri;
    }

    static String entry(String uri, String name) throws Exception {
        try (ZipFile zip = new ZipFile(uri.substring("file://".length()))) {
            return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void plainPackageIsWrittenAndReadBack() throws Exception {
        String uri = newPackage("plain.qcm", null);
        assertTrue(entry(uri, "qcmbin").contains("Yaounde"));

        QcmFile read = Quasatro.read(uri);
        assertEquals("Capitals", read.getTitle());
        assertFalse(read.isEncryptionProtected());
        assertEquals(2, read.getQuestionnaire().getQcms().size());
        Qcm first = read.getQcm(0);
        assertEquals("Capital of Cameroon?", first.getQuestion().getLabel());
        assertTrue(first.getProposition(0).getTruth());
        assertFalse(first.getProposition(1).getTruth());
        assertEquals(2, read.getSummary().getConfig().getTotalQuestionCount());
    }

    @Test
    public void encryptedPackageOpensWithItsPasswordOnly() throws Exception {
        String uri = newPackage("locked.qcm", "s3cret");
        assertFalse(entry(uri, "qcmbin").contains("Yaounde"));
        assertTrue(entry(uri, "qcmsum").contains("quasatro-aes-1"));

        QcmFile read = Quasatro.read(uri);
        assertTrue(read.isEncryptionProtected());
        assertFalse(read.isEncryptionProtectionOpened());
        assertFalse(read.openEncryptionProtection("wrong"));
        assertTrue(read.openEncryptionProtection("s3cret"));
        assertEquals("Paris", read.getQcm(1).getProposition(0).getLabel());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String uri = newPackage("refused.qcm", "s3cret");
        try {
            QRunner.DEFAULT_URI_DECODER.decode(new UriKeyPair(uri, "guess"));
            fail("a wrong password opened the package");
        } catch (SecurityManager.IncorrectPasswordException expected) {
        }
        try {
            Quasatro.read(uri).getQuestionnaire();
            fail("the questionnaire was read without password");
        } catch (SecurityManager.SecurityException expected) {
        }
        QPackage opened = QRunner.DEFAULT_URI_DECODER.decode(new UriKeyPair(uri, "s3cret"));
        assertNotNull(opened.getQuestionnaire().getQcms().get(0).getQuestion());
    }

    @Test
    public void ownerPasswordGuardsPermissionsAndOpensEncryption() throws Exception {
        String uri = "file://" + new File(folder.getRoot(), "owned.qcm").getAbsolutePath();
        QcmFile file = Quasatro.newQcmFile(uri);
        file.append(new Qcm(new Qcm.Question("1+1")).addProposition(new Qcm.Proposition("2", true)));
        file.getConfig().setUpPermission("owner", 0);
        file.protect("user");
        file.save();

        QcmFile read = Quasatro.read(uri);
        assertTrue(read.isPermissionProtected());
        assertFalse(read.isUserHasPermission(2));
        assertFalse(read.requestPermission(2, "guess"));
        assertFalse(read.isEncryptionProtectionOpened());
        assertTrue(read.requestPermission(63, "owner"));
        assertTrue(read.isEncryptionProtectionOpened());
        assertEquals("2", read.getQcm(0).getProposition(0).getLabel());
    }

    @Test
    public void passwordsAreStoredAsSha1WhileHashCodePackagesStillOpen() throws Exception {
        String uri = "file://" + new File(folder.getRoot(), "sha1.qcm").getAbsolutePath();
        QcmFile file = Quasatro.newQcmFile(uri);
        file.append(new Qcm(new Qcm.Question("1+1")).addProposition(new Qcm.Proposition("2", true)));
        file.getConfig().setUpPermission("owner", 0);
        file.save();
        String summary = entry(uri, "qcmsum");
        assertTrue(summary.contains("\"" + SHA1Utils.hash("owner".getBytes(StandardCharsets.UTF_8)) + "\""));
        assertFalse(summary.contains("\"" + "owner".hashCode() + "\""));

        String old = "file://" + new File(folder.getRoot(), "hash_code.qcm").getAbsolutePath();
        file = Quasatro.newQcmFile(old);
        file.append(new Qcm(new Qcm.Question("1+1")).addProposition(new Qcm.Proposition("2", true)));
        file.getConfig().setUpPermission(null, "owner", SecurityManager.HASHING_ALGORITHM_HASH_CODE, 0);
        file.save();
        QcmFile read = Quasatro.read(old);
        assertFalse(read.requestPermission(63, "guess"));
        assertTrue(read.requestPermission(63, "owner"));
    }

    @Test
    public void aPackageNamedWithParenthesesIsRenamed() throws Exception {
        String uri = newPackage("Capitals (1).qcm", null);

        assertTrue(Quasatro.read(uri).renameTo("Capitals.qcm"));
        assertTrue(new File(folder.getRoot(), "Capitals.qcm").exists());
    }

    @Test
    public void deletedResourceIsDroppedFromItsEntity() throws Exception {
        String uri = "file://" + new File(folder.getRoot(), "folder.qcm").getAbsolutePath() + "/";
        QcmFile file = Quasatro.newQcmFile(uri);
        file.append(new Qcm(new Qcm.Question("Flag of Cameroon?")).addProposition(new Qcm.Proposition("Green, red, yellow", true)));
        QcmFile.ResEditor editor = file.getQcmResEditor(0).getQuestionResEditor();
        String path = editor.setIcon(new ByteArrayInputStream(new byte[]{1, 2, 3}), "flag.png");
        assertTrue(editor.getResEntry(path).exists());

        assertTrue(editor.deleteByPath(path));
        assertFalse(editor.getResEntry(path).exists());
        assertNull(file.getQcm(0).getQuestion().getImageUri());
    }

    @Test
    public void rc4PackageIsReadBack() throws Exception {
        String uri = "file://" + new File(folder.getRoot(), "rc4.qcm").getAbsolutePath();
        QcmFile file = Quasatro.newQcmFile(uri);
        file.append(new Qcm(new Qcm.Question("2+2")).addProposition(new Qcm.Proposition("4", true)));
        file.protect(SecurityManager.ENCRYPTION_ALGORITHM_RC4_1, "key");
        file.save();

        QcmFile read = Quasatro.read(uri);
        assertTrue(read.openEncryptionProtection("key"));
        assertEquals("4", read.getQcm(0).getProposition(0).getLabel());
    }
}
