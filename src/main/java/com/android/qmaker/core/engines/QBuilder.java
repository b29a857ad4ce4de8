/*
 * Turns a question package into an archive file at a target location. A build validates and
 * prepares the questionnaire, then lets listeners of a started event cancel it. It then repacks
 * the package for the target and copies locally stored author photos and subject or level icons
 * into the package resources. It saves the result and deletes those temporary resource entries. A
 * QSystem running over a zip IO interface does the repacking and saving, and its successful create
 * and modify events are relayed to this handler's listeners. The shorter build overloads default
 * validation to true and the target to a file in a "builds" cache.
 */
package com.android.qmaker.core.engines;

import android.content.Context;

import com.android.quasatro.core.entities.User;
import com.android.quasatro.core.memories.FileCache;
import com.android.qmaker.core.utils.BuildTools;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.ZipFileIoInterface;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.EventDispatcher;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import app.core.QuasatroApp;

public class QBuilder extends QContentHandler {
    /**
     * Created in the constructor and used only to resolve the default output file for builds
     * without an explicit target.
     */
    FileCache fileCache;
    /**
     * Field initializers run before the constructor body, so this is already set when it is handed
     * to the QSystem.
     */
    IOInterface ioInterface = new ZipFileIoInterface();
    /**
     * Dispatched through the global EventDispatcher with the package and target as arguments, so
     * any listener there can veto a build.
     */
    public static final String EVENT_BUILD_STARTED = "build_started";

    private final QSystem.EventListener mSystemEventListener = new QSystem.EventListener() {
        @Override
        public void onEvent(QSystem source, int event, String uri, int state, PayLoad payLoad) {

            // Only STATE_SUCCESS of EVENT_CREATE and EVENT_MODIFY is forwarded, re-emitted to handler listeners as
            // EVENT_BUILT carrying the package from payload slot 0.
            if (state == STATE_SUCCESS) {
                switch (event) {
                    case EVENT_CREATE:
                    case EVENT_MODIFY:
                        // The cast relies on payload slot 0 holding the affected QPackage for
                        // these two events.
                        QPackage qPackage = (QPackage) payLoad.getVariable(0);
                        notifyEventHappened(QpackageEventListener.EVENT_BUILT, qPackage);
                        break;

                }
            }
        }
    };

    public QBuilder(Context context) {
        super(context);
        fileCache = FileCache.newInstance(context, "builds");
        this.system = new QSystem(ioInterface);
        // Each builder registers on its own QSystem, so it relays only the events of its own
        // repacks and saves.
        this.system.registerEventListener(mSystemEventListener, 0);
    }

    /**
     * The order matters: validate, trim, sign, announce, repack, embed, save. An
     * EVENT_BUILD_STARTED handler that consumes the event aborts the build with an IOException
     * before anything is written.
     */
    QPackage build(QPackage qPackage, String target, boolean validate) throws IOException, BuildTools.ValidationException {
        if (validate) {
            BuildTools.validate(qPackage);
        }
        BuildTools.trim(qPackage.getQuestionnaire());
        BuildTools.signUp(qPackage.getQuestionnaire(), applicationContext);

        if (!EventDispatcher.getInstance().dispatchEvent(EVENT_BUILD_STARTED, qPackage, target)) {
            throw new IOException("Build has been canceled unexpectedly when processing...");
        }
        // The reassignment means embedding, saving and the returned value all use the repacked
        // package rather than the caller's instance.
        qPackage = system.repack(qPackage, "qcm", target);
        // Embedding must follow the repack so the entries land in the repacked package's resource,
        // and must precede the save so the archive contains them.
        List<QPackage.Section.Entry> entries = proceedResEmbedding(qPackage);
        system.save(qPackage, target);
        // These entries are removed only after a successful save; if save throws, this loop is not
        // reached.
        for (QPackage.Section.Entry entry : entries) {
            entry.delete();
        }
        return qPackage;
    }

    private List<QPackage.Section.Entry> proceedResEmbedding(QPackage qPackage) throws IOException {
        List<QPackage.Section.Entry> entriesResEmbedded = new ArrayList<>();
        // Without a current user the summary keeps its existing author and no photo is embedded.
        User user = QuasatroApp.getCurrentUser();
        QSummary summary = qPackage.getSummary();
        if (null != user) {
            Author author = user.asAuthor();
            summary.setAuthor(author, true);
            QPackage.Section.Entry entry = proceedAuthorResEmbedding(author, qPackage.getResource());
            if (null != entry) entriesResEmbedded.add(entry);
        }

        Subject subject = summary.getSubject();
        if (null != subject) {
            QPackage.Section.Entry entry = proceedImageResEmbedding(qPackage, subject, "subjects/");
            if (null != entry) entriesResEmbedded.add(entry);
        }
        KnowledgeLevel knowledgeLevel = summary.getLevel();
        if (null != knowledgeLevel) {
            QPackage.Section.Entry entry = proceedImageResEmbedding(qPackage, knowledgeLevel, "knowledgeLevels/");
            if (null != entry) entriesResEmbedded.add(entry);
        }
        return entriesResEmbedded;
    }


    private QPackage.Section.Entry proceedAuthorResEmbedding(Author author, QPackage.Resource resource) throws IOException {
        // Only local photos are copied: a URI with no scheme or a "file" scheme. Any other scheme
        // leaves photoUri untouched and returns null.
        if (null != author && !TextUtils.isEmpty(author.photoUri)) {
            URI photoUri = QFileUtils.createURI(author.photoUri);
            if (null == photoUri.getScheme() || photoUri.getScheme().equals("file")) {
                // For example, an author whose id is 42 gets photoUri "res/images/authors/42", and
                // the file's bytes are written to that entry.
                author.photoUri = "res/images/authors/" + author.id;
                QPackage.Section.Entry entry = resource.getEntry(author.photoUri);
                entry.write(new FileInputStream(photoUri.getPath()));
                return entry;
            }

        }
        return null;
    }

    private <T extends IDHolder & EditableIconItem> QPackage.Section.Entry proceedImageResEmbedding(QPackage qPackage, T item, String resPath) throws IOException {
        // Icons already pointing inside the package (prefix "res/") are skipped, so an embedded
        // icon is not copied again.
        if (null != item && !TextUtils.isEmpty(item.getIconUri()) && !item.getIconUri().startsWith("res/")) {
            URI uri = QFileUtils.createURI(item.getIconUri());
            if (null == uri.getScheme() || uri.getScheme().equals("file")) {
                // For example, a subject with id 7 and resPath "subjects/" gets icon
                // "res/images/subjects/7".
                item.setIconUri("res/images/" + resPath + item.getId());
                QPackage.Section.Entry entry = qPackage.getResource().getEntry(item.getIconUri());
                entry.write(new FileInputStream(uri.getPath()));
                return entry;
            }

        }
        return null;
    }

    /**
     * Package-private shortcut that always validates.
     */
    QPackage build(QPackage qPackage, String target) throws IOException, BuildTools.ValidationException {
        return build(qPackage, target, true);

    }

    /**
     * The target is derived from the package name through getDefaultBuildUri.
     */
    public QPackage build(QPackage qPackage, boolean validate) throws IOException, BuildTools.ValidationException {
        return build(qPackage, getDefaultBuildUri(qPackage), validate);
    }

    public QPackage build(QPackage qPackage) throws IOException, BuildTools.ValidationException {
        return build(qPackage, true);
    }

    String getDefaultBuildUri(QPackage qPackage) {
        String fileName = qPackage.getName();
        // The suffix check ignores case: "quiz" becomes "quiz.qcm", while "Quiz.QCM" stays
        // unchanged.
        if (!fileName.toLowerCase().endsWith(".qcm")) {
            fileName += ".qcm";
        }
        return "file://".concat(fileCache.getFile(
                fileName)
                .getAbsolutePath());
    }

    @Override
    public ContentSummary getContentSummary() {
        return ContentSummary.from(list());
    }

    public List<QPackage> list() {
        return null;
    }

}
