/*
 * Builds merged packages from several packages and finds package files on disk.
 * makeLiveQPackageMerging rebuilds each source, rewrites its relative "res/" links to the absolute
 * URIs of that source's resource entries, then merges the questionnaires into a package held by a
 * fresh QSystem whose stream cache is filled with the serialized result. mergeQPackages instead
 * writes the merge to a destination URI and copies the sources' "res/" resources into it.
 * scanDirectory walks a file tree recursively and reads each accepted file through Quasatro.read.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import functions.Predicate;

public class QcmFileUtils {
    /**
     * Extras keys under which each qcm keeps the signatures it had before its resource links were
     * rewritten.
     */
    private static final String QCM_EXTRA_ORIGINAL_SIGNATURE = "quasatro_original_signature";
    private static final String QCM_EXTRA_ORIGINAL_PROPOSALS_SIGNATURE = "quasatro_original_proposals_signature";

    public static QPackage makeLiveQPackageMerging(QSummary summary, QPackage... qPackages) {
        return makeLiveQPackageMerging(summary, qPackages, null);
    }

    public static List<QcmFile> scanDirectory(File file, Predicate filter) throws QException {

        return scanDirectory(file, filter, false);
    }

    public static List<QcmFile> scanDirectoryPath(String path, Predicate filter) throws QException {
        return scanDirectoryPath(path, filter, false);
    }

    public static QPackage makeLiveQPackageMerging(QSummary summary, QPackage[] qPackages, String qPackageUri) {

        // Collects the sources' last computed signatures joined by "-", e.g. "s1-s2" for two
        // packages; with no packages it stays empty.
        String signatures = "";
        if (summary == null) {
            throw new IllegalArgumentException("The submitted summary can't be Null");
        }
        Questionnaire[] questionnaires = new Questionnaire[qPackages.length];
        int i = 0;
        for (QPackage qPackage : qPackages) {
            // Works on a package newly built with the source as model; the rewrites below apply to
            // that package.
            qPackage = qPackage.getSystem().packageBuilder().useModel(qPackage).create();

            // Links become absolute before merging because this method copies no resource entries
            // into the merged package, so the merged questions keep pointing at entries in their
            // source packages.
            makeQuestionnaireResourceUriAsAbsolute(qPackage);
            questionnaires[i] = qPackage.getQuestionnaire();
            signatures += questionnaires[i].getLastComputedSignature();
            if (i < qPackages.length - 1) {
                signatures += "-";
            }

            i++;
        }

        if (qPackageUri == null) {
            qPackageUri = "virtual://" + signatures;
        }
        Questionnaire questionnaire = QuestionnaireUtils.mergeQuestionnaires(questionnaires);

        // rejectAll returns false for every URI; the cache is filled just below.
        CachedStreamIoInterface io = new CachedStreamIoInterface(Quasatro::resolveIoInterface, QcmFileUtils::rejectAll);
        QPackage qPackage = new QSystem(io).packageBuilder().setQSummary(summary).setQcms(questionnaire.getQcms()).setUri(qPackageUri).create();

        byte[] bytes = qPackage.getQuestionnaire().toString().getBytes();

        // The same serialized questionnaire bytes, in the platform default charset, are cached
        // under both the "#qcmsum" and "#qcmbin" fragments of the package URI, each with its own
        // stream.
        io.putInCache(qPackageUri + "#qcmsum", new ByteArrayInputStream(bytes));
        io.putInCache(qPackageUri + "#qcmbin", new ByteArrayInputStream(bytes));

        return qPackage;
    }

    public static List<QcmFile> scanDirectory(File file, Predicate filter, boolean ignoreException) throws QException {
        List<QcmFile> list = new ArrayList<>();

        // A missing path gives an empty list rather than an error.
        if (!file.exists()) {
            return list;
        }

        if (file.isFile()) {
            // A null filter accepts every file; only files, never directories, are passed to it.
            if (filter == null || filter.apply(file)) {
                try {
                    list.add(Quasatro.read(file));
                } catch (QException e) {

                    // With ignoreException set an unreadable file is skipped; otherwise the first
                    // QException ends the whole scan, outer recursion included.
                    if (!ignoreException) {
                        throw e;
                    }
                }
            }

            return list;
        }

        File[] files = file.listFiles();
        // listFiles() returns null when the directory can't be read
        if (files == null) {
            return list;
        }
        for (File f : files) {
            // Results follow the order listFiles returns, which Java does not specify.
            list.addAll(scanDirectory(f, filter, ignoreException));
        }

        return list;
    }

    public static List<QcmFile> scanDirectoryPath(String directoryPath, Predicate filter, boolean ignoreException) throws QException {
        return scanDirectory(new File(directoryPath), filter, ignoreException);
    }

    private static void accumulateResources(QPackage.Resource resource, QPackage source) throws IOException {

        for (QPackage.Section.Entry e : source.getResource().getAllEntries()) {
            if (e == null) {
                continue;
            }

            // The stream is closed after each entry; entries with no stream, and paths outside
            // "res/", are skipped.
            try (InputStream stream = e.openInputStream()) {
                if (stream == null) {
                    continue;
                }

                final String path = e.getAbsolutePath();

                if (path.startsWith("res/")) {
                    // Written under the same absolute path in the destination resource.
                    resource.getEntry(path).writeStream(stream);
                }
            }

        }
    }

    /**
     * Returns the {@link java.io.File} behind the given package's Uri.
     *
     * @param qcmFile the {@link QPackage} to use
     * @return the {@link java.io.File} used by the given package, or null if its Uri isn't a local file Uri
     */
    public static File getIOFile(final QPackage qcmFile) {
        return QFileUtils.getIOFile(qcmFile.getUriString());
    }

    public static boolean isLocatedReadOnlyIOFile(QcmFile qcmFile) {
        File f = getIOFile(qcmFile);

        // File.canWrite is false for a file that does not exist, so a missing local file also
        // counts as read-only; non-file URIs give false.
        return f != null && !f.canWrite();
    }

    private static boolean rejectAll(String uri) {
        return false;
    }

    private static void makeQcmEntityResourceUriAbsolute(Qcm.QcmEntity entity, QPackage.Resource resource) {
        for (Map.Entry<String, String> e : entity.getUriMap().entrySet()) {
            // Only values starting with "res/" are rewritten, and only when the resource has an
            // entry for them: "res/a.png" becomes that entry's URI string, while others keep their
            // value.
            if (e.getValue().startsWith("res/")) {
                QPackage.Section.Entry resourceEntry = resource.getEntry(e.getValue());
                if (resourceEntry != null) {
                    entity.getUriMap().put(e.getKey(), resourceEntry.getUriString());
                }
            }
        }
    }

    private static void makeQcmResourceUriAbsolute(Qcm qcm, QPackage.Resource resource) {
        /*
         * We must take note of the original question and proposals's signature
         */

        String oldSg = qcm.getSignature();
        String oldPropsSg = qcm.getPropositionSignature();

        // Stored before any link changes, so the extras hold the signatures computed with the
        // original relative paths.
        qcm.putExtra(QCM_EXTRA_ORIGINAL_SIGNATURE, oldSg);
        qcm.putExtra(QCM_EXTRA_ORIGINAL_PROPOSALS_SIGNATURE, oldPropsSg);

        makeQcmEntityResourceUriAbsolute(qcm.getQuestion(), resource);
        if (qcm.hasComment()) {

            for (Qcm.Comment e : qcm.getComments()) {
                makeQcmEntityResourceUriAbsolute(e, resource);
            }
        }
        if (qcm.hasProposition()) {

            for (Qcm.Proposition e : qcm.getPropositions()) {
                makeQcmEntityResourceUriAbsolute(e, resource);
            }
        }
    }

    private static void makeQuestionnaireResourceUriAsAbsolute(QPackage toChange) {
        for (Qcm qcm : toChange.getQuestionnaire().getQcms()) {

            makeQcmResourceUriAbsolute(qcm, toChange.getResource());
        }
    }

    public static QPackage mergeQPackages(String destinationFileUri, QSummary summary, QPackage... qPackages) throws IOException {
        Questionnaire[] questionnaires = new Questionnaire[qPackages.length];
        int i = 0;
        for (QPackage qPackage : qPackages) {
            questionnaires[i] = qPackage.getQuestionnaire();
            i++;
        }
        Questionnaire questionnaire = QuestionnaireUtils.mergeQuestionnaires(questionnaires);

        QSystem system = Quasatro.resolveQSystem(destinationFileUri);
        // Fails with UnsupportedOperationException when no system is registered for the
        // destination URI.
        if (system == null)
            throw new UnsupportedOperationException("No Quasatro system is registered to handle the given destination Uri: " + destinationFileUri);

        // The destination is built from the merged questions and the given summary; the sources'
        // own summaries are not used.
        QPackage destFile = system.packageBuilder().setQSummary(summary).setQcms(questionnaire.getQcms()).setUri(destinationFileUri).create();

        // The package is saved before its resources are filled; if a copy throws IOException,
        // commitChanges below is never reached.
        system.save(destFile);

        // Sources are copied in argument order into the single destination resource.
        for (QPackage source : qPackages) {
            QcmFileUtils.accumulateResources(destFile.getResource(), source);
        }

        system.commitChanges(destFile);

        return destFile;
    }
}
