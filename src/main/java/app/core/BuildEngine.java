/*
 * Packs a questionnaire package into a .qcm file through a QSystem and passes its completion
 * events on to engine listeners. The constructor runs init, which picks a "builds" FileCache as
 * the default output folder and a zip I/O interface chosen by storage permission, then wraps that
 * interface in a QSystem through setSystem. build validates and cleans the questionnaire and
 * publishes a build_started event that can cancel the run. It then acquires the package under the
 * target URI, copies local author and icon images into its resources, saves it, and deletes the
 * entries it added. buildDefault, export, migrate and migrateTo all lead into build and differ
 * only in how the target URI is chosen.
 */
package app.core;

import app.util.PermissionUtils;
import app.util.QcmValidator;

import com.android.quasatro.core.memories.FileCache;

import android.content.Context;

import com.android.quasatro.core.entities.User;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackage.Resource;
import com.quasatro.core.io.QPackage.Section;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.ZipFileIoInterface;

import app.events2.EventBus;
import app.io.DocumentZipIoInterface;
import app.util2.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class BuildEngine extends QEngine {
    /**
     * Folder that getBuildPath puts default builds in; setStorage replaces it, and each run of
     * init resets it to the "builds" cache.
     */
    FileCache storage;
    /**
     * Chosen in init; the same instance backs the QSystem created there.
     */
    IOInterface ioInterface;

    /**
     * Package-private; QuasatroApp.getBuildEngine creates and caches the instance. init runs at
     * once, so storage and system are ready before any build call.
     */
    BuildEngine(Context mContext) {
        super(mContext);
        init();
    }

    public static final String buildFileUri(QPackage qcmPackage, File buildDir) {
        String name = qcmPackage.getName();
        if (!name.toLowerCase().endsWith(".qcm"))
            name += ".qcm";
        return "file://" + new File(buildDir, name).getAbsolutePath();
    }

    /**
     * Copies an author photo that points at a local file (no scheme, or the file scheme) into the
     * package resources under res/images/authors/<id>. Null or empty values and other schemes such
     * as http yield null and are left untouched.
     */
    private Section.Entry resolveAuthorPhoto(Author author, Resource resource) throws IOException {
        if (author != null && !StringUtils.isEmpty(author.photoUri)) {
            final URI uri = QFileUtils.createURI(author.photoUri);
            if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                // photoUri is reassigned before getEntry so the entry is created under the
                // resource path, while uri still holds the local path to read from.
                author.photoUri = String.format("res/images/authors/%s", author.id);
                final Section.Entry entry = resource.getEntry(author.photoUri);
                entry.write(new FileInputStream(uri.getPath()));
                return entry;
            }
        }
        return null;
    }

    /**
     * Same local-file check as resolveAuthorPhoto, applied to a subject or knowledge level icon.
     * The resource path is res/images/ + type + id, so type must end with a slash, as subjects/
     * and knowledgeLevels/ do. The holder must implement both IconItem and EditableIconItem, or a
     * cast throws ClassCastException.
     */
    private Section.Entry resolveIconEntry(QPackage qcmPackage, IDHolder holder, String type) throws IOException {
        if (holder != null) {
            final IconItem iconItem = (IconItem) holder;
            // Icons already under res/ are inside the package and are skipped. Because the
            // holder's URI is rewritten below, a later build of the same objects skips them too.
            if (!StringUtils.isEmpty(iconItem.getIconUri()) && !iconItem.getIconUri().startsWith("res/")) {
                final URI uri = QFileUtils.createURI(iconItem.getIconUri());
                if (uri.getScheme() == null || uri.getScheme().equals("file")) {
                    ((EditableIconItem) holder).setIconUri(String.format("res/images/%s%s", type, holder.getId()));
                    // getIconUri is read again after setIconUri; iconItem and holder are the same
                    // object, so this yields the new res/ path.
                    final Section.Entry entry = qcmPackage.getResource().getEntry(iconItem.getIconUri());
                    entry.write(new FileInputStream(uri.getPath()));
                    return entry;
                }
            }
        }
        return null;
    }

    /**
     * Gathers the resource entries written for this build: the current user's photo, the subject
     * icon and the knowledge level icon, each only when present and local. With no current user,
     * the summary's author is left as it was.
     */
    private List<Section.Entry> collectEntries(QPackage build) throws IOException {

        List<Section.Entry> entriesList = new ArrayList<>();
        User user = QuasatroApp.getCurrentUser();
        QSummary summary = build.getSummary();

        if (user != null) {
            Author author = user.asAuthor();
            summary.setAuthor(author, true);
            Section.Entry photoEntry = resolveAuthorPhoto(author, build.getResource());
            if (photoEntry != null)
                entriesList.add(photoEntry);
        }

        Subject subject = summary.getSubject();
        if (subject != null) {
            Section.Entry entry = resolveIconEntry(build, subject, "subjects/");
            if (entry != null)
                entriesList.add(entry);
        }

        KnowledgeLevel level = summary.getLevel();
        if (level != null) {
            Section.Entry entry = resolveIconEntry(build, level, "knowledgeLevels/");
            if (entry != null)
                entriesList.add(entry);
        }


        return entriesList;
    }

    public void setStorage(FileCache storage) {
        this.storage = storage;
    }

    /**
     * Replaces storage and ioInterface on each run. When shouldPromptStorage is true the plain zip
     * file interface is used, otherwise a document-based zip interface built on the context.
     */
    public void init() {
        final Context context = getContext();
        storage = FileCache.fromName(context, "builds");

        if (PermissionUtils.shouldPromptStorage(context)) ioInterface = new ZipFileIoInterface();
        else ioInterface = new DocumentZipIoInterface(context);

        setSystem(new QSystem(ioInterface));
    }

    /**
     * On the first call the engine's own eventListener is registered with argument 0. On later
     * calls the new system is handed the previous one through registerAllRegisteredEventListeners
     * instead of registering eventListener again.
     */
    public void setSystem(QSystem system) {
        if (this.system != null) {
            system.registerAllRegisteredEventListeners(this.system);
        } else
            system.registerEventListener(eventListener, 0);
        this.system = system;
    }

    /**
     * verify controls only the strict assertion; every build removes invalid questions and stamps
     * the origin either way. A false result from the build_started publish aborts with IOException
     * before anything is written.
     */
    public QPackage build(QPackage qcmPackage, String uri, boolean verify) throws IOException {

        if (verify)
            QcmValidator.assertPackageValid(qcmPackage);

        QcmValidator.removeInvalidQcmsOf(qcmPackage.getQuestionnaire());
        QcmValidator.stampOrigin(qcmPackage.getQuestionnaire(), context);

        if (!EventBus.getInstance().publish("build_started", qcmPackage, uri)) {
            throw new IOException("Build has been canceled unexpectedly when processing...");
        }

        // Later steps change and save the package returned here, not qcmPackage.
        QPackage build = system.acquires(qcmPackage, "qcm", uri);
        List<Section.Entry> entries =
                collectEntries(build);

        // Entries are deleted only after saveAs, so the copied images are in the saved file; if
        // saveAs throws, the loop is skipped and the entries remain.
        system.saveAs(build, uri);

        for (Section.Entry entry : entries)
            entry.delete();

        return build;
    }

    public QPackage buildDefault(QPackage qcm, boolean verify) throws IOException {
        return build(qcm, getBuildPath(qcm), verify);
    }

    public QPackage export(QPackage qcm, String uri, boolean verify) throws IOException {
        // Without a destination the package is built where buildDefault puts it.
        return build(qcm, uri != null ? uri : getBuildPath(qcm), verify);
    }

    /**
     * migrate and migrateTo forward unchanged to buildDefault and build.
     */
    public QPackage migrate(QPackage qcm, boolean verify) throws IOException {
        return buildDefault(qcm, verify);
    }

    public QPackage migrateTo(QPackage qcm, String uri, boolean verify) throws IOException {
        return build(qcm, uri, verify);
    }

    String getBuildPath(QPackage qcmPackage) {
        return buildFileUri(qcmPackage, storage.getDirectory());
    }

    public List getPendingBuilds() {
        return null;
    }

    /**
     * Passes QSystem events on to this engine's listeners; only the first setSystem call registers
     * it directly.
     */
    private final QSystem.EventListener eventListener = new QSystem.EventListener() {
        @Override
        public void onEvent(QSystem quasatroSystem, int event, String subject, int state, PayLoad payLoad) {
            // Only state equal to 10 with event 3 or 4 is forwarded, and the package in payload slot 0
            // goes out as engine event 1.
            if (state == 10 && (event == 4 || event == 3)) {
                QPackage qcmPackage = (QPackage) payLoad.getVariable(0);
                fireEventFor(1, qcmPackage);
            }
        }
    };

    @Override
    public QEngine.SubjectCounts getSubjectCounts() {
        return QEngine.SubjectCounts.fromPackages(getPendingBuilds());
    }
}
