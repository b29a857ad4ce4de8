/*
 * Reads and writes questionnaire packages, each stored as a summary entry and a questionnaire
 * entry derived from the package URI, and forwards plain storage calls (exists, delete, move,
 * streams, metadata) to the system's own IOInterface. Saving goes through a QWriter from
 * getWriter, cached per package URI string until that writer is released. writeQPackage opens a
 * transaction, writes the summary, then the questionnaire (encrypted when its config asks), copies
 * local resources and ends the transaction, while save commits afterwards only when autoCommit is
 * set. A commit releases the writer, so the next save of the same package gets a fresh one.
 * Reading opens the same two entries and decodes them, taking the encrypted path only when a
 * summary is present and the package flags its questionnaire stream as encrypted.
 */
package com.quasatro.core.engines;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.StreamReader;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QFile;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QProject;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.QFileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.util2.StreamUtils;
import lombok.SneakyThrows;

@SuppressWarnings("ALL")
public class IOHandler implements IOInterface {

    /**
     * Writers keyed by package URI string; an entry is reused only while its writer is not
     * released, and a released one is overwritten by the next getWriter call for that URI.
     */
    final HashMap<String, QWriter> uriQWriterCacheMap = new HashMap<>();
    QSystem system;

    /**
     * Static decoders read through QFileUtils with a caller-given StreamReader, while the
     * package-private instance decoders go through the QSystem instead.
     */
    public static Questionnaire decodeQuestionnaire(InputStream is, StreamReader sr) {
        return QFileUtils.readQuestionnaireStream(is, sr);
    }

    @Override
    public boolean delete(String uriString) {
        return this.getSystem().ioInterface.delete(uriString);
    }

    @Override
    public boolean exists(String uriString) {
        return this.getSystem().ioInterface.exists(uriString);
    }

    /**
     * Writes to the package's own URI and commits at once, so the returned writer is already
     * released.
     */
    public QWriter save(QPackage qp) throws IOException {
        return save(qp, qp.getUriString(), true);
    }

    public static Questionnaire decodeQuestionnaire(String algorithm, String password, InputStream is, StreamReader sr) throws UnsupportedEncodingException {
        return QFileUtils.readQuestionnaireStream(algorithm, password, is, sr);
    }

    public boolean delete(QFile file) {
        return delete(file.getUriString());
    }

    public boolean exists(QFile file) {
        return exists(file.getUriString());
    }

    public QWriter save(QPackage qpackage, boolean autoCommit) throws IOException {
        return save(qpackage, qpackage.getUriString(), autoCommit);
    }

    Questionnaire decodeQuestionnaire(InputStream is) {
        return this.getSystem().decodeQuestionnaire(is);
    }

    /**
     * The writer is looked up by the package's own URI string even when uriStr names another
     * target. Without autoCommit the writer stays unreleased and cached, and any streams it parked
     * stay open until commitChanges or cancel is called on it.
     */
    public QWriter save(QPackage qpackage, String uriStr, boolean autoCommit) throws IOException {
        URI uri = QFileUtils.createURI(uriStr);
        QSummary summary = qpackage.getSummary();

        if (summary != null)
            summary.notifyUpdated();

        QWriter writer = getWriter(qpackage);
        writer.writeQPackage(this, qpackage, uri);
        if (autoCommit)
            writer.commitChanges();
        return writer;
    }

    public Questionnaire decodeQuestionnaire(String algorithm, String password, InputStream is) throws UnsupportedEncodingException {
        return this.getSystem().decodeQuestionnaire(algorithm, password, is);
    }

    /**
     * Every delegating call goes through this QSystem, so the handler cannot work with a null one.
     */
    IOHandler(QSystem system) {
        this.system = system;
    }

    /**
     * Password and algorithm come from the summary's config, not from the stream. Each failure is
     * rewrapped with the package URI: an unknown algorithm or an encryption failure becomes
     * SecurityManager.SecurityException, an encoding failure becomes QException.
     */
    private Questionnaire decodeProtectedQuestionnaire(QPackage qPackage, QSummary summary, InputStream is) throws QException {
        String password = summary.getConfig().getUserPassword();
        String algorithm = summary.getConfig().getEncryptionAlgorithm();

        try {
            return decodeQuestionnaire(algorithm, password, is);
        } catch (SecurityManager.NoSuchAlgorithmException e) {
            throw new SecurityManager.SecurityException("Unknown algorithm [" + algorithm + "] to decryptStream encrypted binary questionnaire from protected qcm archive located at uri:" + qPackage.getUriString() + ". no suitable password provider found", e);
        } catch (SecurityManager.EncryptionException e) {
            throw new SecurityManager.SecurityException("Error with submitted password when reading binary questionnaire from protected qcm archive located at uri:" + qPackage.getUriString() + ". no suitable password provider found", e);
        } catch (UnsupportedEncodingException e) {
            throw new QException("Unable decode encrypted binary questionnaire from protected qcm archive located at uri:" + qPackage.getUriString() + ". no suitable password provider found", e);
        }

    }

    public static QSummary decodeQSummary(InputStream is, StreamReader sr) {
        return QFileUtils.readSummaryStream(is, sr);
    }

    QSummary decodeSummary(InputStream is) {
        return this.getSystem().decodeQSummary(is);
    }

    @Override
    public long getContentLength(URI uri) throws IOException {
        return this.getSystem().ioInterface.getContentLength(uri);
    }

    public String getEncoding() {
        return this.getSystem().getEncoding();
    }

    /**
     * Returns the system's interface, not this handler; writeQPackage compares a resource's
     * interface against this object by identity.
     */
    public IOInterface getIoInterface() {
        return this.getSystem().getIoInterface();
    }

    @Override
    public long getLastModifiedAt(URI uri) throws IOException {
        return this.getSystem().ioInterface.getLastModifiedAt(uri);
    }

    @Override
    public int getSupportedOperationFlags(String uriString) {
        return this.getSystem().getIoInterface().getSupportedOperationFlags(uriString);
    }

    public QSystem getSystem() {
        return system;
    }

    /**
     * Returns the cached writer when it is still unreleased; otherwise asks the system's
     * IOInterface for a new one and caches it. A null from the system is turned into QException
     * and nothing is cached.
     */
    @Override
    public QWriter getWriter(QPackage qPackage) throws QException {
        QWriter writer = uriQWriterCacheMap.get(qPackage.getUriString());
        if (writer != null && !writer.isReleased()) {
            return writer;
        }

        writer = this.getSystem().ioInterface.getWriter(qPackage);

        if (writer == null)
            throw new QException("No suitable Writer found to handle given qpackage, the Qsystem.IOInterface used seem to not provide a non NULL writer:");

        uriQWriterCacheMap.put(qPackage.getUriString(), writer);

        return writer;
    }

    @Deprecated
    @Override
    public boolean isEditable(String uriString) {
        return this.getSystem().ioInterface.isEditable(uriString);
    }


    @Override
    public boolean isOperationSupported(String uriString, Operation operation) {
        return this.getSystem().ioInterface.isOperationSupported(uriString, operation);
    }

    @Override
    public boolean moveTo(String srcUriString, String destUriString) {
        return this.getSystem().ioInterface.moveTo(srcUriString, destUriString);
    }

    @Override
    public InputStream openInputStream(URI uri) {
        return this.getSystem().ioInterface.openInputStream(uri);
    }

    @SneakyThrows
    public Questionnaire readQuestionnaire(QPackageImpl qPackage) {

        // The questionnaire lives in the entry built from the package URI with the qcmbin suffix,
        // the same suffix writeQuestionnaire writes to.
        URI uri = QFileUtils.createURI(qPackage.getUriString(), "qcmbin");
        InputStream qcmIS = null;
        try {
            qcmIS = openInputStream(uri);
            if (qcmIS == null)
                throw new QException("No Questionnaire as QPackage.bin found for uri:" + uri);
            /*
                if the Summary has been initialized and the isQuestionnaireStreamEncrypted == true
                we suppose that this instance of qPackage is a protected one.
            */
            QSummary summary = qPackage.getSummary();
            // Encrypted decoding needs the summary's config for password and algorithm, so a
            // package without a loaded summary is decoded as plain even when the encrypted flag is
            // set.
            Questionnaire qcm = summary != null && qPackage.isQuestionnaireStreamEncrypted()
                    ? decodeProtectedQuestionnaire(qPackage, summary, qcmIS) : decodeQuestionnaire(qcmIS);

            if (qcm == null)
                throw new QException("Invalid Questionnaire into qcmBin found for uri:" + uri);

            // Closed here on success and again in finally, where an IOException from closing is
            // swallowed.
            qcmIS.close();
            return qcm;
        } catch (SecurityException e) {
            throw e;
        } catch (IOException e) {
            throw new QException("Unable to read binary questionnaire from uri:" + uri, e);
        } finally {
            if (qcmIS != null)
                try { qcmIS.close(); } catch (IOException ignored) { }
        }

    }

    /**
     * Unlike readQuestionnaire, a missing stream is reported before the try, and the stream is
     * closed in finally whether decoding returns, yields null or throws; an exception from that
     * close propagates.
     */
    public QSummary readSummary(QPackage qPackage) throws IOException {
        URI uri = QFileUtils.createURI(qPackage.getUriString(), "qcmsum");
        InputStream qcmSumIs = null;

        qcmSumIs = openInputStream(uri);

        if (qcmSumIs == null)
            throw new QException("No QPackage.sum found for uri:" + uri);

        QSummary qSummary;
        try {
            qSummary = decodeSummary(qcmSumIs);
            if (qSummary == null)
                throw new QException("NotValid Summary into qcmSum content found for uri:" + uri);
        } finally {
            qcmSumIs.close();
        }

        return qSummary;
    }

    /**
     * Writes one package's entries through subclass-supplied output streams. Once released by
     * cancel or commitChanges, writeStream and writeBytes refuse to run and a second cancel
     * throws. Subclasses decide through onEntryWritten whether each stream closes right away or is
     * parked in uriOpenedStreamMap until commit or cancel.
     */
    public static abstract class QWriter {
        boolean released = false;
        /**
         * Streams held open after their entry was written, keyed by entry URI string, closed in
         * bulk by closeUnClosedStreams.
         */
        ConcurrentHashMap<String, OutputStream> uriOpenedStreamMap = new ConcurrentHashMap<>();
        private boolean transacting = false;
        private final QPackage targetQPackage;

        public QWriter(QPackage targetQPackage) {
            this.targetQPackage = targetQPackage;
        }

        public void beginTransaction() throws FileNotFoundException {
            transacting = true;
            onBeginTransaction(targetQPackage, QFileUtils.createQpackageURI(targetQPackage));
        }

        @SneakyThrows
        public void cancel() {
            if (released)
                throw new IOException("The writer is already released");
            released = true;
            if (!uriOpenedStreamMap.isEmpty()) {
                closeUnClosedStreams();
            }
            uriOpenedStreamMap.clear();
            transacting = false;
        }

        @SneakyThrows
        void closeUnClosedStreams() {
            // several uris may share one stream, close each only once
            List<OutputStream> opened = new ArrayList<>();
            // List.contains compares with equals, which for streams without an override means the
            // same object, at the cost of a linear scan per map entry.
            for (Map.Entry<String, OutputStream> entry : uriOpenedStreamMap.entrySet()) {
                OutputStream os = entry.getValue();
                if (!opened.contains(os)) {
                    os.close();
                    opened.add(os);
                }
            }
        }

        /**
         * Order matters: the hook runs first (by default closing parked streams), the map is
         * emptied so cancel has nothing left to close, then cancel marks the writer released.
         * Committing an already released writer runs the hook and then throws from cancel.
         */
        public void commitChanges() throws IOException {
            onCommitChanges();
            uriOpenedStreamMap.clear();
            cancel();
        }

        public void endTransaction() throws IOException {
            endTransaction(false) ;
        }

        /**
         * The flag is cleared before the hook runs, so the hook and any commit see isTransacting()
         * as false.
         */
        public void endTransaction(boolean autoCommit) throws IOException {
            transacting = false;
            onTransactionEnded(targetQPackage, QFileUtils.createQpackageURI(targetQPackage), autoCommit);

            if (autoCommit)
                commitChanges();
        }

        public QEntry writeStream(IOHandler ioHandler, InputStream is, URI uri) throws IOException {
            return writeStream(ioHandler, is, uri, true);
        }

        /**
         * Returns an entry whose length is the byte count reported by the copy.
         */
        public QEntry writeStream(IOHandler ioHandler, InputStream is, URI uri, boolean closeStreamNeeded) throws IOException {
            if (isReleased())
                throw new IOException("The writer is already released");

            OutputStream os = openOutputStream(uri);
            boolean copied = false;
            long size;
            try {
                size = StreamUtils.copyStream(is, os);
                copied = true;
            } finally {
                if (!copied)
                    uriOpenedStreamMap.put(uri.toString(), os);
            }
            QEntry qEntry = new QEntry(uri, ioHandler);
            qEntry.setLength(size);

            // True, the default, closes the stream now; false keeps it open under the entry URI
            // string until commit or cancel.
            if (onEntryWritten(qEntry, isTransacting()))
                os.close();
            else
                uriOpenedStreamMap.put(uri.toString(), os);
            if (closeStreamNeeded)
                is.close();

            return qEntry;
        }

        /**
         * Each failing entry is reported to onWriteError and the loop moves on to the next; the
         * hook's boolean result is not used.
         */
        void copyResources(IOHandler ioHandler, QPackage.Resource resource, URI packageUri) {
            InputStream is = null;

            for (QPackage.Section.Entry entry : resource.getAllEntries()) {
                URI entryUri = entry.getURI();
                // only local entries (no scheme, file or content) are copied
                if (entryUri != null && (entryUri.getScheme() == null || entryUri.getScheme().startsWith("file") || "content".equals(entryUri.getScheme())))
                    try {
                        is = entry.openInputStream();
                        if (is == null)
                            throw new IOException("Stream unreachable for resource entry: " + entry.getUriString() + ", from package: " + packageUri);
                        writeStream(ioHandler, is, QFileUtils.createURI(packageUri.toString() + "#" + entry.getAbsolutePath()));
                    } catch (Exception e) {
                        if (is != null)
                            try { is.close(); } catch (IOException ignored) { }
                        onWriteError(new QEntry(entry.getURI(), ioHandler), e);
                    }
            }
        }

        protected void onBeginTransaction(QPackage qPackage, URI packageUri) throws FileNotFoundException {

        }

        /**
         * Default closes parked streams; an override that skips this leaves them open, since
         * commitChanges then clears the map without closing.
         */
        protected void onCommitChanges() throws IOException {
            closeUnClosedStreams();
        }

        /**
         * Default true closes every stream at once, so nothing is parked unless a subclass
         * overrides this.
         */
        protected boolean onEntryWritten(QEntry qEntry, boolean transacting) {
            return true;
        }

        protected void onTransactionEnded(QPackage qPackage, URI packageUri, boolean autoCommit) {

        }

        /**
         * Default reports the error as unhandled; copyResources ignores the value either way.
         */
        protected boolean onWriteError(QEntry qEntry, Throwable throwable) {
            return false;
        }

        /**
         * Every write path gets its stream here, one call per entry URI.
         */
        protected abstract OutputStream openOutputStream(URI uri) throws IOException;

        /**
         * Plain packages need both summary and questionnaire; a QProject may lack a questionnaire,
         * in which case one is built from its summary.
         */
        void writeQPackage(IOHandler ioHandler, QPackage qPackage, URI uri) throws IOException {
            if (!(qPackage instanceof QProject)) {
                if (qPackage.getSummary() == null)
                    throw new QPackage.NoSummaryDefFoundException("Invalid qpackage, no summary found");

                if (qPackage.getQuestionnaire() == null) {
                    throw new QPackage.NoQuestionnaireDefFoundException("Invalid qpackage, no questionnaire found");
                }

            }

            Questionnaire questionnaire = qPackage.getQuestionnaire();
            if (questionnaire == null)
                questionnaire = new Questionnaire(qPackage.getSummary());
            questionnaire.validate();

            // Summary and questionnaire are both written from the same validated questionnaire
            // object.
            beginTransaction();

            writeSummary(ioHandler, questionnaire, uri);
            writeQuestionnaire(ioHandler, questionnaire, uri);

            QPackage.Resource resource = qPackage.getResource();

            if (resource != null && !resource.isEmpty()) {
                String packageUri = resource.getContainerUriString();

                // resources already living in the destination package need no copy
                if (resource.getIoInterface() != ioHandler.getIoInterface() ||
                        !packageUri.equals(uri.toString())) {
                    //forcing copy from resource
                    copyResources(ioHandler, resource, uri);
                }

            }

            // Ends without committing; save decides whether to commit.
            endTransaction();
        }

        void writeQuestionnaire(IOHandler ioHandler, Questionnaire questionnaire, URI uri) throws IOException {

            // Text is encoded with the system encoding first, and encryption, when set, is applied
            // to those encoded bytes.
            byte[] bytes = questionnaire.toString().getBytes(ioHandler.getEncoding());

            if (questionnaire.isEncryptionProtected()) {
                try {
                    String password = questionnaire.getConfig().getUserPassword();
                    bytes = SecurityManager.encrypt(questionnaire.getConfig().getEncryptionAlgorithm(), password, bytes);
                } catch (SecurityManager.NoSuchAlgorithmException e) {
                    throw new SecurityManager.SecurityException("Failed to find suitable algorithm when writing questionnaire for qcm file uri=" + uri, e);
                } catch (SecurityManager.EncryptionException e) {
                    throw new SecurityManager.SecurityException("Failed to encryptStream when writing questionnaire for qcm file uri=" + uri, e);
                }
            }

            writeBytes(ioHandler, bytes, uri, "qcmbin");
        }

        void writeSummary(IOHandler ioHandler, QSummary summary, URI uri) throws IOException {
            summary.notifyUpdated();
            // Serializes a fresh QSummary built from the given object, so the text comes from
            // QSummary's toString even when a Questionnaire is passed.
            writeBytes(ioHandler, new QSummary(summary).toString().getBytes(ioHandler.getEncoding()), uri, "qcmsum");
        }

        public void writeBytes(IOHandler ioHandler, byte[] bytes, URI uri, String suffix) throws IOException {
            if (isReleased())
                throw new IOException("The writer is already released");
            // The suffix is added to the package URI through QFileUtils, and a parked stream is
            // keyed by that full entry URI string.
            URI entryUri = QFileUtils.createURI(uri.toString(), suffix);

            OutputStream os = openOutputStream(entryUri);
            os.write(bytes);
            QEntry ent = new QEntry(entryUri, ioHandler);
            ent.setLength(bytes.length);
            if (onEntryWritten(ent, isTransacting()))
                os.close();
            else
                uriOpenedStreamMap.put(entryUri.toString(), os);
        }

        public void writeBytes(IOHandler ioHandler, byte[] bytes, URI uri) throws IOException {
            if (isReleased())
                throw new IOException("The writer is already released");
            String uriStr = (uri.getScheme() != null ? uri.getScheme() + "://" : "") + uri.getPath();

            OutputStream os = openOutputStream(uri);
            os.write(bytes);
            QEntry ent = new QEntry(uri, ioHandler);
            ent.setLength(bytes.length);
            if (onEntryWritten(ent, isTransacting()))
                os.close();
            else
                uriOpenedStreamMap.put(uriStr, os);
        }

        public QPackage getTargetQPackage() {
            return targetQPackage;
        }

        public boolean isTransacting() {
            return transacting;
        }

        public boolean isReleased() {
            return released;
        }

        public String getTargetQpackageUriString() {
            return targetQPackage != null ? targetQPackage.getUriString() : null;
        }


    }

    /**
     * Describes one written or failed entry: its URI, the byte length set by the writer, and the
     * handler used to reopen it.
     */
    @SuppressWarnings("unused")
    public static class QEntry {

        long length;
        URI uri;
        IOHandler ioHandler;

        QEntry(URI uri, IOHandler ioHandler) {
            this.uri = uri;
            this.ioHandler = ioHandler;
        }

        public URI getHostUri() {
            return QFileUtils.createURI(uri.toString().split("#")[0]);
        }

        public long getLength() {
            return length;
        }

        public String getName() {
            return uri.getFragment();
        }

        public String getPath() {
            return uri.getPath();
        }

        public URI getUri() {
            return uri;
        }

        public InputStream openInputStream() {
            return ioHandler.openInputStream(uri);
        }

        /**
         * Only the writer sets this; for entries handed to onWriteError it stays 0.
         */
        void setLength(long length) {
            this.length = length;
        }
    }
}
