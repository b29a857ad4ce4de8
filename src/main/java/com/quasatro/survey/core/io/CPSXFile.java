package com.quasatro.survey.core.io;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.StreamReader;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.CopySheetUtils;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.QPackageWrapper;
import com.quasatro.core.utils.TestResult;
import com.quasatro.survey.core.entities.Survey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import app.util2.StreamUtils;

/**
 * A qcm package whose copysheet lives in entry "x-cps" and whose summary and bin entries are
 * stored as "x-qcmsum" and "x-qcmbin"; reads of the plain names are mapped back to those entries.
 */
public class CPSXFile extends QPackageWrapper<QcmFile> {


    public static final String TYPE = "cpsx";
    /**
     * Summary extra naming the algorithm that encrypted "x-cps", so the file records whether its
     * copysheet is encrypted.
     */
    static final String EXTRA_SUMMARY_CPSX_ENCRYPTION_ALGORITHM = "qsurvey_cps_encryption_algorithm";

    final CopySheet copySheet;
    String encryptionAlgorithm;
    private QSummary mQSummary;

    /**
     * Loads and parses the copysheet. Algorithm and key must be both null or both set; that check
     * and every other failure, including a missing "x-cps" entry, surface as a QException carrying
     * the file URI.
     */
    CPSXFile(QcmFile qcmFile, String cryptoAlgorithm, String cryptoKey) throws QException {
        super(qcmFile);

        InputStream entryStream = null;
        try {
            // With no algorithm supplied, the one recorded in the summary is kept in
            // encryptionAlgorithm, which isEncryptionSecured reports.
            if (cryptoAlgorithm == null) {
                //not supplied, but may be in summary?
                cryptoAlgorithm = super.getSummary().getStringExtra(EXTRA_SUMMARY_CPSX_ENCRYPTION_ALGORITHM);
                this.encryptionAlgorithm = cryptoAlgorithm;
            }
            //noinspection ConstantConditions
            assertCryptoArgsAcceptable(cryptoAlgorithm, cryptoKey);
            InputStream inputStream = entryStream = qcmFile.getEntry("x-cps").openInputStream();
            if (cryptoKey != null && cryptoAlgorithm != null) {
                // Decryption works on the whole ciphertext, so the entry is buffered in memory
                // first.
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                StreamUtils.copyStream(inputStream, byteArrayOutputStream);
                byte[] bytes = SecurityManager.decrypt(cryptoAlgorithm, cryptoKey, byteArrayOutputStream.toByteArray());
                inputStream = new ByteArrayInputStream(bytes);
            }
            // Parsed with this package's own system stream reader.
            copySheet = CopySheet.from(getSystem().getStreamReader().readStream(inputStream));
        } catch (Exception e) {
            throw new QException("Unable to extract the copysheet from the target file: " + qcmFile.getUriString(), e);
        } finally {
            if (entryStream != null) {
                try {
                    entryStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Wraps a file already written by create, with its copysheet in hand; a null copysheet is
     * rejected.
     */
    CPSXFile(QcmFile qcmFile, CopySheet copySheet) throws QException {
        super(qcmFile);
        if (copySheet == null) {
            throw new QException("The submitted copySheet is Null or doesn't exist for file: " + qcmFile.getUriString());
        }
        this.copySheet = copySheet;
    }

    /**
     * create and return a {@link CPSXFile cpsxFile} from a given qcmFile and an {@link Test} snapshot.
     */
    public static CPSXFile create(QPackage qcmFile, Test snapshot, String destUri) throws IOException {
        return create(qcmFile, snapshot, destUri, null, null);
    }

    /**
     * create and return a {@link CPSXFile cpsxFile} from a given qcmFile and an {@link Test} snapshot.
     * <p>
     * The content of the resulting file is encrypted when a crypto algorithm and key are supplied.
     */
    public static CPSXFile create(QPackage qcmFile, Test snapshot, String destUri, String cryptoAlgorithm, String cryptoKey) throws IOException {
        return create(qcmFile, new TestResult<>(qcmFile, snapshot), destUri, cryptoAlgorithm, cryptoKey);
    }

    /**
     * create and return a {@link CPSXFile cpsxFile} from a given qcmFile and an {@link Test} snapshot.
     */
    public static CPSXFile create(QcmFile qcmFile, Test snapshot, String destUri) throws IOException {
        return create(qcmFile, snapshot, destUri, null, null);
    }

    /**
     * create and return a {@link CPSXFile cpsxFile} from a given qcmFile and an {@link Test} snapshot.
     * <p>
     * The content of the resulting file is encrypted when a crypto algorithm and key are supplied.
     */
    public static CPSXFile create(QcmFile qcmFile, Test snapshot, String destUri, String cryptoAlgorithm, String cryptoKey) throws IOException {
        return create(qcmFile, new TestResult<>(qcmFile, snapshot), destUri, cryptoAlgorithm, cryptoKey);
    }

    /**
     * create and return a {@link CPSXFile} from the snapshot of the specified survey result.
     */
    public static CPSXFile create(Survey survey, Test result, String destUri) throws IOException {
        return create(survey, result, destUri, null, null);
    }

    /**
     * create and return a {@link CPSXFile} from the snapshot of the specified survey result.
     * <p>
     * The content of the resulting file is encrypted when a crypto algorithm and key are supplied.
     */
    public static CPSXFile create(Survey survey, Test test, String destUri, String cryptoAlgo, String cryptoKey) throws IOException {
        Survey.Result result = survey.getResult(test);
        return create(survey.getQPackage(), result, destUri, cryptoAlgo, cryptoKey);
    }

    /**
     * Builds a new cpsx at destUri: save the package, write the copysheet, rename the summary and
     * bin entries, commit. Any file already at destUri is deleted first.
     */
    private static CPSXFile create(QPackage qcmFile, TestResult<?> result, String destUri, String cryptoAlgorithm, String cryptoKey) throws IOException {

        assertCryptoArgsAcceptable(cryptoAlgorithm, cryptoKey);

        // Only a QcmFile is replaced by an unlocked copy; any other package is saved as given, and
        // the extra below is written into its own summary.
        if (qcmFile instanceof QcmFile) {
            qcmFile = _prepareQcmFile(((QcmFile) qcmFile));
        }
        // The extra is set or removed so the saved summary always matches whether "x-cps" is
        // encrypted.
        if (cryptoAlgorithm != null) {
            qcmFile.getSummary().putExtra(EXTRA_SUMMARY_CPSX_ENCRYPTION_ALGORITHM, cryptoAlgorithm);
        } else {
            qcmFile.getSummary().getExtras().remove(EXTRA_SUMMARY_CPSX_ENCRYPTION_ALGORITHM);
        }

        CopySheet copySheet = result.getCopySheet();
        //save the file
        final QSystem outSystem = Quasatro.resolveQSystem(destUri);

        outSystem.delete(destUri); //delete if there was already a file
        outSystem.saveAs(qcmFile, destUri);

        // Re-read from destUri so the entry writes below go to the saved file.
        QcmFile out = outSystem.read(destUri);
        String copySheetString = copySheet.toString();
        String encoding = outSystem.getEncoding();
        // Uses the destination system's encoding when it has one, else the platform default
        // charset.
        byte[] cpsxBytes = encoding != null ? copySheetString.getBytes(encoding) : copySheetString.getBytes();
        if (cryptoAlgorithm != null) {
            cpsxBytes = SecurityManager.encrypt(cryptoAlgorithm, cryptoKey, cpsxBytes);
        }
        out.getEntry("x-cps").writeBytes(cpsxBytes);

        //move the summary entry to x-qcmsum
        out.getEntry("qcmsum").moveTo("x-qcmsum");

        //move source bin to x-qcmbin
        out.getEntry("qcmbin").moveTo("x-qcmbin");
        // The copysheet write and both renames take effect only at this commit.
        out.commitChanges();

        return new CPSXFile(out, copySheet);
    }

    /**
     * Returns a new QcmFile with permission and encryption protection turned off, so the saved
     * copy opens without them. A permission-protected file whose encryption protection is not
     * opened throws IllegalStateException.
     */
    private static QcmFile _prepareQcmFile(QcmFile qcmFile) {
        QcmFile out = new QcmFile(qcmFile);
        if (out.isPermissionProtected()) {
            if (!out.isEncryptionProtectionOpened()) {
                throw new IllegalStateException();
            }
            out.disablePermissionProtection();
        }
        if (out.isEncryptionProtected()) {
            out.disableEncryptionProtection();
        }
        return out;
    }

    /**
     * Algorithm and key go together: both null means plain, both set means encrypted, one alone
     * throws IllegalArgumentException.
     */
    private static void assertCryptoArgsAcceptable(String cryptoAlgorithm, String cryptoKey) {
        if (cryptoAlgorithm == null) {
            if (cryptoKey != null) {
                throw new IllegalArgumentException("You can't define a null crypto algorithm while you supply a non null key");
            }
        } else {
            if (cryptoKey == null) {
                throw new IllegalArgumentException("You can't define a non null crypto algorithm while you supply a null key");
            }
        }
    }

    /**
     * read a {@link CopySheet} from the supplied file.
     *
     * @param cpsfile path of the {@link CopySheet}
     * @return the read copysheet
     * @throws FileNotFoundException if the file can't be opened
     */
    public static CopySheet readCPSFile(File cpsfile) throws FileNotFoundException {
        return readCPSFile(cpsfile, null, null);
    }

    /**
     * read a {@link CopySheet} from an {@link File}
     */
    public static CopySheet readCPSFile(File cpsfile, String cpsCryptoAlgorithm, String cpsCryptoKey) throws FileNotFoundException {
        FileInputStream fileInputStream = new FileInputStream(cpsfile);
        try {
            return readCPSStream(fileInputStream, cpsCryptoAlgorithm, cpsCryptoKey);
        } finally {
            try {
                fileInputStream.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * read a {@link CopySheet} from an {@link InputStream}
     */
    public static CopySheet readCPSStream(InputStream inputStream, String cpsCryptoAlgorithm, String cpsCryptoKey) {
        assertCryptoArgsAcceptable(cpsCryptoAlgorithm, cpsCryptoKey);
        // Decryption needs the whole ciphertext, so the stream is buffered first.
        if (cpsCryptoKey != null && cpsCryptoAlgorithm != null) {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            StreamUtils.copyStream(inputStream, byteArrayOutputStream);
            byte[] bytes = SecurityManager.decrypt(cpsCryptoAlgorithm, cpsCryptoKey, byteArrayOutputStream.toByteArray());
            inputStream = new ByteArrayInputStream(bytes);
        }
        // Uses StreamReader.DEFAULT rather than a package system's reader.
        return CopySheet.from(StreamReader.DEFAULT.readStream(inputStream));
    }

    /**
     * save a {@link CopySheet} to {@link File}
     */
    public static void writeCPSFile(File cpsfile, CopySheet copySheet) throws IOException {
        writeCPSFile(cpsfile, copySheet, null, null);
    }

    /**
     * save a {@link CopySheet} to {@link File}
     */
    public static void writeCPSFile(File cpsfile, CopySheet copySheet, String cpsCryptoAlgorithm, String cpsCryptoKey) throws IOException {
        // The file stream is closed once written.
        writeCPSStream(new FileOutputStream(cpsfile), copySheet, cpsCryptoAlgorithm, cpsCryptoKey, true);
    }

    /**
     * read a {@link CPSXFile}
     */
    public static CPSXFile read(String cpsxUri) throws QException {
        return read(cpsxUri, null);
    }

    /**
     * read a {@link CPSXFile}
     *
     * @param cpsxCryptoKey if supplied specify the cryptoKey which is used to extract
     * @return target file
     * @throws QException if the copysheet can't be extracted
     */
    public static CPSXFile read(String cpsxUri, String cpsxCryptoKey) throws QException {
        return read(cpsxUri, cpsxCryptoKey, null);
    }

    /**
     * read a {@link CPSXFile}
     */
    public static CPSXFile read(String cpsxUri, String cpsxCryptoKey, String cryptoAlgorithm) throws QException {
        // CPSXIOInterface redirects reads of "qcmsum" and "qcmbin" to their x- entries and refuses
        // any writer.
        QSystem qSystem = new QSystem(new CPSXIOInterface());
        QcmFile qcmFile = qSystem.read(cpsxUri);
        return new CPSXFile(qcmFile, cryptoAlgorithm, cpsxCryptoKey);
    }

    /**
     * write a {@link CopySheet} to an {@link OutputStream}
     */
    public static void writeCPSStream(OutputStream outputStream, CopySheet copySheet) throws IOException {
        writeCPSStream(outputStream, copySheet, null, null);
    }

    /**
     * write a {@link CopySheet} to an {@link OutputStream}
     */
    public static void writeCPSStream(OutputStream outputStream, CopySheet copySheet, String cpsCryptoAlgorithm, String cpsCryptoKey) throws IOException {
        writeCPSStream(outputStream, copySheet, cpsCryptoAlgorithm, cpsCryptoKey, true);
    }

    /**
     * get a {@link Test} snapshot from the CPSXFile
     */
    public Test getTestSnapshot() {
        return getTestSnapshot(false);
    }

    /**
     * Removes the encryption extra so callers of the summary never see it.
     */
    private void trimQSummary(QSummary summary) {
        summary.getExtras().remove(EXTRA_SUMMARY_CPSX_ENCRYPTION_ALGORITHM);
    }

    /**
     * get a {@link Test} snapshot from the CPSXFile
     */
    public Test getTestSnapshot(boolean allowNullTest) {
        // allowNullTest is passed straight to CopySheetUtils.restoreAsTest.
        return CopySheetUtils.restoreAsTest(copySheet, getQuestionnaire(), allowNullTest);
    }

    public CopySheet getCopySheet() {
        return copySheet;
    }

    public QPackage.Section.Entry getEntry(String entryName) {
        // Only "qcmsum" is remapped here; the bin entry must be asked for as "x-qcmbin".
        return getTarget().getEntry("qcmsum".equals(entryName) ? "x-" + entryName : entryName);
    }

    @Override
    public Questionnaire getQuestionnaire() {
        Questionnaire questionnaire = super.getQuestionnaire();
        // Trims only when the instance differs from the last one trimmed, so repeated calls skip
        // the work.
        if (questionnaire != mQSummary) {
            mQSummary = (QSummary) questionnaire;
            trimQSummary(mQSummary);
        }
        return questionnaire;
    }

    public QcmFile getSourceQcmFile() {
        return getTarget();
    }

    @Override
    public final String getType() {
        return TYPE;
    }

    @Override
    public QSummary getSummary() {
        QSummary summary = super.getSummary();
        // Same single-trim rule as getQuestionnaire, sharing mQSummary.
        if (summary != mQSummary) {
            mQSummary = summary;
            trimQSummary(mQSummary);
        }
        return summary;
    }

    /**
     * write a {@link CopySheet} to an {@link OutputStream}
     *
     * @param closeOutputStream whether the stream is closed once written
     */
    public static void writeCPSStream(OutputStream outputStream, CopySheet copySheet, String cpsCryptoAlgorithm, String cpsCryptoKey, boolean closeOutputStream) throws IOException {
        assertCryptoArgsAcceptable(cpsCryptoAlgorithm, cpsCryptoKey);
        // Encoded with the platform default charset.
        byte[] bytes = copySheet.toString().getBytes();
        if (cpsCryptoAlgorithm != null) {
            bytes = SecurityManager.encrypt(cpsCryptoAlgorithm, cpsCryptoKey, bytes);
        }
        outputStream.write(bytes);
        // When false, the caller keeps ownership of the stream and must close it.
        if (closeOutputStream) {
            outputStream.close();
        }
    }

    /**
     * Set only by the reading constructor, and only when the algorithm came from the summary.
     */
    public boolean isEncryptionSecured() {
        return encryptionAlgorithm != null;
    }

    /**
     * Delegates each call to the system resolved for the URI, but never hands out a writer.
     */
    public static class CPSXIOInterface implements IOInterface {

        private IOInterface resolveIOInterface(String uri) {
            return Quasatro.resolveQSystem(uri).getIoInterface();
        }

        @Override
        public boolean delete(String uri) {
            QSystem qSystem = Quasatro.resolveQSystem(uri);
            return qSystem.getIoInterface().delete(uri);
        }

        @Override
        public boolean exists(String uri) {
            return resolveIOInterface(uri).exists(uri);
        }

        @Override
        public long getContentLength(URI uri) throws IOException {
            return resolveIOInterface(uri.toString()).getContentLength(uri);
        }

        @Override
        public long getLastModifiedAt(URI uri) throws IOException {
            //here we use resolveIOInterface
            return resolveIOInterface(uri.toString()).getLastModifiedAt(uri);
        }

        @Override
        public int getSupportedOperationFlags(String uri) {
            return resolveIOInterface(uri).getSupportedOperationFlags(uri);
        }

        @Deprecated
        @Override
        public boolean isOperationSupported(String uri, Operation operation) {
            // Always false; getSupportedOperationFlags carries the real answer.
            return false;
        }

        @Deprecated
        @Override
        public boolean isEditable(String uri) {
            // Always false, matching the refusal in getWriter.
            return false;
        }

        @Override
        public boolean moveTo(String srcUri, String dest) {
            return resolveIOInterface(srcUri).moveTo(srcUri, dest);
        }

        @Override
        public InputStream openInputStream(URI uri) {
            //read the raw stream
            String fragment = uri.getFragment();
            // Entry names travel as the URI fragment; "file.cpsx#qcmsum" is read as
            // "file.cpsx#x-qcmsum".
            if ("qcmsum".equals(fragment) || "qcmbin".equals(fragment)) {
                //redirect to the moved x- entry
                uri = QFileUtils.createURI(uri.toString().split("#")[0], "x-" + fragment);
            }
            return resolveIOInterface(uri.toString()).openInputStream(uri);
        }

        @Override
        public IOHandler.QWriter getWriter(QPackage target) throws QException {
            // Any write attempt fails, keeping a cpsx unchanged once created.
            throw new QException("Unable to update or modify the content of a CPSFile once created.");
        }

    }
}
