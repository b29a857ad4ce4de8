package app.core;

import com.android.quasatro.core.memories.FileCache;
import app.callbacks.ItemCallbackProvider;
import app.callbacks.ItemProvider;
import app.contract.ProjectAdapter;
import app.contract.ProjectReader;
import app.contract.ProjectStore;
import app.defaults.DefaultProjectAdapter;
import app.defaults.DefaultProjectReader;
import app.defaults.DefaultProjectStore;
import app.util.CommonUtils;

import com.android.qmaker.core.utils.HardCodedMarksPolicyDefinitionRepository;
import com.android.qmaker.core.utils.SQLiteKnowledgeLevelRepository;
import com.android.qmaker.core.utils.SQLiteSubjectRepository;
import com.android.quasatro.core.interfaces.ItemRepository;
import com.android.quasatro.core.interfaces.KnowledgeLevelRepository;
import com.android.quasatro.core.interfaces.MarksPolicyDefinition;
import com.android.quasatro.core.interfaces.SubjectRepository;
import app.util2.StringUtils;

import android.content.Context;
import android.net.Uri;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.Itemizable;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class ProjectEngine extends QEngine implements QSystem.EventListener {
    FileCache storage;
    IOInterface ioInterface;
    /**
     * Applied to every uri built by resolveUri and resolveFileUri; setDecoder and initialize keep
     * it non-null.
     */
    Decoder decoder = TRAILING_SLASH;
    ProjectReader reader;
    ProjectStore store;
    SubjectRepository subjects;
    Map<String, MarksPolicyDefinition> marksPolicies;
    KnowledgeLevelRepository levels;


    static final Decoder TRAILING_SLASH = new Decoder() {
        public String withTrailingSlash(String uri) {
            if (uri.endsWith("/"))
                return uri;
            else
                uri += "/";
            return uri;
        }

        @Override
        public Object decode(Object o) {
            return withTrailingSlash((String) o);
        }
    };

    /**
     * initialize must run here so that storage, ioInterface and system exist before any other
     * method is used.
     */
    ProjectEngine(Context context) {
        super(context);
        initialize(context);
    }

    /**
     * Builds the target uri for a rename. A project stored as a directory is re-resolved by title
     * inside the projects storage, while a single file gets a sibling in its own parent folder,
     * named after the sanitized title. Both results go through the decoder, so with the default
     * one even the sibling path ends in "/". A decoder failure is printed and the undecoded uri is
     * kept.
     */
    private String resolveFileUri(QcmFile project, String title) {
        String dest;

        Uri uri = Uri.parse(project.getUriString());

        File file = new File(uri.getPath());
        File parentFile = file.getParentFile();

        if (file.isDirectory()) {
            dest = resolveUri(title);
        } else {
            dest = "file://" + new File(parentFile, sanitizeName(title)).getAbsolutePath();

            if (decoder != null) {
                try {
                    dest = (String) decoder.decode(dest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return dest;
    }

    private String sanitizeName(String fileUri) {
        return CommonUtils.sanitizeFileName(fileUri);
    }

    public ProjectAdapter createAdapter() {
        return new DefaultProjectAdapter(getContext());
    }

    /**
     * Created with the app's storage on the first call and reused on later calls.
     */
    public ProjectReader getReader() {
        if (reader == null)
            reader = new DefaultProjectReader(QuasatroApp.getInstance().getStorage());
        return reader;
    }

    public String resolveUri(String nameOrTitle) {
        nameOrTitle = sanitizeName(nameOrTitle);
        String uri = "file://" + storage.getFile(nameOrTitle).getAbsolutePath();

        if (decoder != null) {
            try {
                uri = (String) decoder.decode(uri);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uri;
    }

    /**
     * True when the projects directory holds any entry, whether or not that entry is a valid
     * project.
     */
    public boolean hasProjects() {
        return storage.getDirectory().list().length > 0;
    }

    /**
     * An empty name, or one equal to the source title when case is ignored, keeps the source
     * title. Only a copy of the summary is retitled and given the current author, and the new
     * package is built with p as its model.
     */
    public QProject duplicateProject(QPackage p, String name, Uri dest) throws IOException {
        String title = p.getSummary().getTitle();

        if (StringUtils.isEmpty(name) || title.equalsIgnoreCase(name))
            name = title;

        final QSummary q = p.getSummary().copy();
        q.setTitle(name);
        q.setAuthor(getAuthor(), true);

        QPackage _p = getSystem()
                .packageBuilder()
                .useModel(p)
                .setQSummary(q)
                .create();

        String uri;

        // Checked before saving, so it tells whether the target already existed; in that case the
        // save fires event 3 instead of 4. A non-null dest replaces the resolved uri, but this
        // check still uses the name.
        boolean opening = projectExists(name);

        if (dest != null)
            uri = dest.toString();
        else
            uri = resolveUri(name);

        getSystem().saveAs(_p, uri);

        fireEvent(opening ? 3 : 4, uri, _p);

        // Re-read from the saved uri, so the result is bound to that location rather than to the
        // in-memory _p.
        return readProject(uri);
    }

    /**
     * Lists every entry of the projects directory as a project, with the most recently modified
     * first. Entries that fail to read with IllegalArgumentException or IOException are deleted
     * through the system and left out, so listing also removes them from disk; any other exception
     * propagates. Returns an empty list when the directory cannot be listed.
     */
    public List<QProject> listProjects() {
        File[] files = storage.getDirectory().listFiles();
        if (files != null) {
            List<File> items = Arrays.asList(files);

            Collections.sort(items, new Comparator<File>() {
                long diff = -1;

                @Override
                public int compare(File t, File t2) {
                    return compareFiles(t, t2);
                }

                // Compares by sign instead of returning (int) diff, which could overflow for
                // timestamps far apart. A newer t2 gives a positive diff and places t after it, so
                // times 200 and 100 sort as 200, 100.
                public int compareFiles(File t, File t2) {
                    diff = t2.lastModified() - t.lastModified();
                    if (diff < 0)
                        return -1;
                    else if (diff == 0)
                        return 0;
                    else if (diff > 0)
                        return 1;
                    return 0;
                }
            });
            List<QProject> projects = new ArrayList<>();
            for (File item : items) {
                QProject qProject;
                try {
                    // Each entry is read as a directory uri, with the trailing slash that the
                    // default decoder would add.
                    qProject = readProject("file://" + item.getAbsolutePath() + "/");

                    projects.add(qProject);
                } catch (IllegalArgumentException err) {
                    // delete the project
                    system.delete(item.getAbsolutePath());
                    err.printStackTrace();
                } catch (Exception e) {
                    // reading may throw an undeclared IOException
                    if (!(e instanceof IOException))
                        throw e;
                    // delete the project
                    system.delete(item.getAbsolutePath());

                    e.printStackTrace();
                }
            }
            return projects;
        }
        return new ArrayList<>();
    }

    /**
     * A new project gets smart choice turned on, the device language in upper case (for example
     * "EN") and a duration of 60 000. Event 4 fires only when the system returns a project; a null
     * result is returned as it is.
     */
    public QcmFile createProject(String title) throws IOException {
        String uri = resolveUri(title);
        Author author = getAuthor();
        QSummary.Config config = new QSummary.Config();
        config.setSmartChoiceEnable(true);
        config.setLanguage(Locale.getDefault().getLanguage().toUpperCase());
        config.setDuration(60 * 1000);

        Bundle extras = new Bundle();
        QProject project = system.newProject(uri.trim(), title, author, config, extras);

        if (project != null)
            fireEventFor(4, project);
        return project;
    }

    /**
     * Packages owned by the user engine's system are renamed there, and any other project is
     * moved. The destination is computed before the title changes. On success, event 3 carries the
     * project's uri after the move, the project and the old uri.
     */
    public boolean renameProject(QcmFile project, String name) throws IOException {
        if (project.getSystem() == QuasatroApp.getUserEngine().getSystem())
            return QuasatroApp.getUserEngine().renamePackage(project, name);
        else {
            String sourceUri = project.getUriString();
            String dest = resolveFileUri(project, name);
            project.getSummary().setTitle(name);
            project.getSummary().notifyUpdated();

            boolean renamed = project.moveAndSaveChangeTo(dest);

            if (renamed)
                fireEvent(3, project.getUriString(), project, sourceUri);

            return renamed;
        }
    }

    /**
     * An empty or one-character keyword gives no results. Matching ignores case and checks the
     * name, title or description, so "ma" finds a title "Maths". A project whose fields throw, for
     * example one with a null description, is printed and skipped. The list comes from
     * listProjects, so unreadable entries are deleted as a side effect.
     */
    public List<QPackage> searchPackages(String kw) {
        List<QPackage> results = new ArrayList<>();
        if (StringUtils.isEmpty(kw) || kw.length() == 1)
            return results;
        List<QProject> projects = listProjects();
        Iterator<QProject> qProjectIterator = projects.iterator();
        while (qProjectIterator.hasNext()) {
            QProject p = qProjectIterator.next();
            try {
                if (p.getName().toLowerCase().contains(kw.toLowerCase()) ||
                        p.getSummary().getTitle().toLowerCase().contains(kw.toLowerCase()) ||
                        p.getSummary().getDescription().toLowerCase().contains(kw.toLowerCase())) {
                    results.add(p);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return results;
    }

    /**
     * Null falls back to the default "projects" folder under the app's files directory, the same
     * folder initialize uses.
     */
    public void setStorage(FileCache storage) {
        this.storage = storage != null ? storage : FileCache.fromDirectory(context, new File(context.getFilesDir(), "projects"));
    }

    /**
     * Unregistering first stops the old system from calling onEvent after it is replaced. Storage
     * and decoder are kept as they are.
     */
    public void setIoInterface(IOInterface io) {
        if (system != null)
            system.unRegisterEventListener(this);

        this.ioInterface = io;

        this.system = new QSystem(this.ioInterface);
        this.system.registerEventListener(this);
    }

    public void reset() {
        initialize(getContext());
    }

    /**
     * Restores every default: the trailing-slash decoder, the "projects" storage, a directory io
     * interface and a fresh system that reports to this engine. Anything set through setStorage,
     * setIoInterface or setDecoder is lost.
     */
    public void initialize(Context context) {
        if (system != null)
            system.unRegisterEventListener(this);

        decoder = TRAILING_SLASH;
        storage = FileCache.fromDirectory(context, new File(context.getFilesDir(), "projects"));
        ioInterface = new DirectoryFileIoInterface();

        this.system = new QSystem(this.ioInterface);
        this.system.registerEventListener(this);
    }

    public void setDecoder(Decoder decoder) {
        this.decoder = decoder == null ? TRAILING_SLASH : decoder;
    }

    @Override
    public void onEvent(QSystem system, int event, String path, int state, PayLoad payLoad) {
        // Forwards only state 10, event 3 events, re-fired as event 3 with the package first and
        // the rest of the payload after it. Events whose path differs from the package uri are
        // dropped.
        if (state == 10 && event == 3) {

            // Variable 0 is the package. A payload [p, a, b] is re-fired as fireEventFor(3, p, a,
            // b), while a payload holding only [p] adds no extra arguments.
            QPackage p = (QPackage) payLoad.getVariable(0);
            if (p == null || Objects.equals(path, p.getUriString()))
                fireEventFor(3, p, payLoad.length() > 1 ? Arrays.copyOfRange(payLoad.toArray(), 1, payLoad.length()) : new Object[0]);
        }
    }

    /**
     * dest is used both as the copy's title and, through resolveUri, as its location. When a name
     * is given, the questionnaire is copied and the file's id is set to that name. base_qid
     * records the source questionnaire id only when it is absent, so a copy of a copy keeps the
     * first base. Event 4 carries a QcmFile bound to the new uri, and that uri is returned.
     */
    public String saveCopy(QcmFile p, String dest, String name) throws IOException {

        QcmFile tmp = p.copy();

        String uri = resolveUri(dest);

        if (!StringUtils.isEmpty(name)) {
            Questionnaire copy = p.getQuestionnaire().copy();
            String id = copy.getId();
            tmp.setQuestionnaire(copy);
            tmp.setId(name);


            if (!tmp.containExtra("base_qid"))
                tmp.putExtra("base_qid", id);

        }

        tmp.setTitle(dest);
        tmp.notifyUpdated();

        system.saveAs(tmp, uri);

        fireEvent(4, uri, new QcmFile(tmp, uri));

        return uri;
    }

    /**
     * Deletes through the io interface directly; event 2 fires only when the delete reports
     * success.
     */
    public boolean deleteFile(QcmFile p) {
        boolean deleted = ioInterface.delete(p.getUriString());
        if (deleted)
            fireEventFor(2, p);
        return deleted;
    }

    public QProject readProject(String uri) {
        return system.readProject(uri, getAuthor());
    }

    public boolean projectExists(String title) {
        String uri = resolveUri(title);
        return system.exists(uri);
    }

    public boolean exists(String title) {
        return projectExists(title);
    }

    public boolean isNameTaken(String title) {
        return projectExists(title);
    }

    /**
     * Same as listProjects, so it also deletes unreadable entries.
     */
    public List<QProject> getProjects() {
        return listProjects();
    }

    public List<QPackage> search(String kw) {
        return searchPackages(kw);
    }

    public boolean rename(QcmFile project, String name) throws IOException {
        return renameProject(project, name);
    }

    public File getRootDirectory() {
        return getProjectsDir();
    }

    public boolean hasContent() {
        return hasProjects();
    }

    /**
     * Tells the listeners of a package saved into the projects directory (event 4).
     */
    public void add(QPackage p) {
        if (p != null)
            fireEventFor(4, p);
    }

    /**
     * The project at a path or uri, or null when none is there.
     */
    public QcmFile getQcmFile(String path) {
        if (StringUtils.isEmpty(path))
            return null;
        String uri = path.contains("://") ? path : "file://" + path;
        if (!uri.endsWith("/"))
            uri += "/";
        return system.exists(uri) ? readProject(uri) : null;
    }

    public String generateId() {
        return ToolKits.generateID(getAuthor());
    }

    public Author getAuthor() {
        return QuasatroApp.getAuthor();
    }

    public File getProjectsDir() {
        return storage.getDirectory();
    }

    /**
     * Built from the app database name on the first call and reused afterwards; getLevels works
     * the same way.
     */
    public SubjectRepository getSubjects() {
        if (subjects == null)
            subjects = new SQLiteSubjectRepository(QuasatroApp.getInstance().getDbName());
        return subjects;
    }

    public KnowledgeLevelRepository getLevels() {
        if (levels == null)
            levels = new SQLiteKnowledgeLevelRepository(QuasatroApp.getInstance().getDbName());
        return levels;
    }

    public ItemProvider getSubjectProvider() {
        return itemProvider(getSubjects());
    }

    public ItemProvider getKnowledgeLevelProvider() {
        return itemProvider(getLevels());
    }

    public ItemCallbackProvider<Subject> getSubjectCallbackProvider() {
        return callbackProvider(getSubjects());
    }

    public ItemCallbackProvider<KnowledgeLevel> getLevelCallbackProvider() {
        return callbackProvider(getLevels());
    }

    /**
     * Adapts a typed repository to the untyped ItemProvider. save merges the item after an
     * unchecked cast to T, and contains is true when findById returns a non-null result.
     */
    static <T extends Itemizable> ItemProvider itemProvider(ItemRepository<T> repository) {
        return new ItemProvider() {
            public List findAll() {
                return repository.findAll();
            }

            public void save(Object item) {
                repository.merge((T) item);
            }

            public boolean contains(String id) {
                return repository.findById(id) != null;
            }

            public boolean delete(String id) {
                return repository.deleteById(id);
            }
        };
    }

    static <T extends Itemizable> ItemCallbackProvider<T> callbackProvider(ItemRepository<T> repository) {
        return new ItemCallbackProvider<T>() {
            public void save(T item) {
                repository.merge(item);
            }

            public T findByTitle(String title, boolean strictlyEquals) {
                return repository.findByTitle(title, strictlyEquals);
            }
        };
    }

    /**
     * The standard marks policies, by their stored name (for example "one_per_success").
     */
    public Map<String, MarksPolicyDefinition> getMarksPolicyRegistry() {
        // Built once from the hard-coded definitions and keyed by id in their order; a later
        // definition with a repeated id replaces the earlier one. The cached map itself is
        // returned, so changes made by callers persist.
        if (marksPolicies == null) {
            Map<String, MarksPolicyDefinition> registry = new LinkedHashMap<>();
            for (MarksPolicyDefinition definition : new HardCodedMarksPolicyDefinitionRepository(context).findAll())
                registry.put(definition.getId(), definition);
            marksPolicies = registry;
        }
        return marksPolicies;
    }

    public ProjectStore getStore() {
        if (store == null) {
            store = new DefaultProjectStore(QuasatroApp.getInstance().getStorage());
        }
        return store;
    }

    /**
     * Counts over listProjects, so every project is read and unreadable ones are deleted.
     */
    @Override
    public SubjectCounts getSubjectCounts() {
        return SubjectCounts.fromPackages(listProjects());
    }


}
