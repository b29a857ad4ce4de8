package com.android.qmaker.core.engines;

import android.content.Context;

import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.quasatro.core.interfaces.KnowledgeLevelRepository;
import com.android.quasatro.core.interfaces.MarksPolicyDefinitionRepository;
import com.android.quasatro.core.interfaces.Repository;
import com.android.quasatro.core.interfaces.SubjectRepository;
import com.android.quasatro.core.interfaces.UriProvider;
import com.android.quasatro.core.memories.FileCache;
import com.android.qmaker.core.utils.HardCodedMarksPolicyDefinitionRepository;
import com.android.qmaker.core.utils.HardCodedRatingPolicyDefinitionRepository;
import com.android.qmaker.core.utils.SQLiteKnowledgeLevelRepository;
import com.android.qmaker.core.utils.SQLiteSubjectRepository;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.FileIoInterface;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.ToolKits;

import istat.android.base.tools.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import app.core.QuasatroApp;

public class QEditor extends QContentHandler implements UriProvider, QSystem.EventListener {

    /**
     * In milliseconds: 60000 ms is one minute.
     */
    static final int DEFAULT_QUESTIONNAIRE_DURATION = 60000; // 1 minute
    static final String SCHEME = "file";
    static final String EXTRA_BASE_QID = "base_qid";

    KnowledgeLevelRepository knowledgeLevelRepository;
    Repository<RatingPolicyDefinition> ratingPolicyDefinitionRepository;
    SubjectRepository subjectRepository;
    FileCache fileCache;
    IOInterface ioInterface;


    /**
     * Constructor
     *
     * @param applicationContext
     */
    public QEditor(Context applicationContext) {
        super(applicationContext);
        fileCache = FileCache.newInstance(applicationContext, new File(applicationContext.getFilesDir(), "projects"));
        ioInterface = new FileIoInterface();
        system = new QSystem(ioInterface);
        this.system.registerEventListener(this);
    }


    /**
     * Ask the editor to use specific knowledge level repository
     *
     * @param knowledgeLevelRepository
     */
    public void useKnowledgeLevelRepository(KnowledgeLevelRepository knowledgeLevelRepository) {
        this.knowledgeLevelRepository = knowledgeLevelRepository;
    }


    /**
     * Ask the editor to use specific rating policy definition repository
     *
     * @param ratingPolicyDefinitionRepository
     */
    public void useRatingPolicyDefinitionRepository(Repository<RatingPolicyDefinition> ratingPolicyDefinitionRepository) {
        this.ratingPolicyDefinitionRepository = ratingPolicyDefinitionRepository;
    }


    /**
     * Ask the editor to use specific subject repository
     *
     * @param subjectRepository
     */
    public void useSubjectRepository(SubjectRepository subjectRepository) {
        this.subjectRepository = subjectRepository;
    }


    public boolean isSetup() {
        // True only once the projects root directory exists on disk.
        return fileCache.getRootDir(false).exists();
    }


    /**
     * Build the list of questionnaire project
     *
     * @return
     */
    public List<QProject> list() {

        List<File> projectDirs = Arrays.asList(fileCache.getRootDir().listFiles());
        // Newest first: a directory modified later sorts before an older one.
        Collections.sort(projectDirs, new Comparator<File>() {

            long diff = -1;

            @Override
            public int compare(File lhs, File rhs) {
                diff = rhs.lastModified() - lhs.lastModified();
                if (diff < 0)
                    return -1;
                else if (diff == 0)
                    return 0;
                else
                    return 1;

            }
        });
        List<QProject> projectList = new ArrayList<>();
        for (File projectDir : projectDirs) {
            try {
                String packageAbsFile = projectDir.getAbsolutePath() + "/";
                if (!packageAbsFile.startsWith(SCHEME + "://"))
                    packageAbsFile = SCHEME + "://" + packageAbsFile;
                projectList.add(edit(packageAbsFile));
            } catch (QException e) {
                // A directory that fails to open is deleted from disk, so listing also removes
                // unreadable projects.
                system.delete(projectDir.getAbsolutePath());
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                system.delete(projectDir.getAbsolutePath());
                e.printStackTrace();
            }
        }
        return projectList;
    }

    /**
     * Edit a questionnaire-package
     *
     * @param qPackage a questionnaire-package with its extra files
     * @throws IOException
     */
    public void save(final QPackage qPackage) throws IOException {
        final String path = qPackage.getUriString();
        // Writes back to the package's own uri, overwriting the previous content.
        system.save(qPackage, path);
        notifyEventHappened(QpackageEventListener.EVENT_UPDATED, qPackage);
    }


    /**
     * Delete the specified questionnaire and notify the removal on success
     *
     * @param qPackage:
     */
    public boolean delete(QProject qPackage) {
        // The removal event is sent only when the delete succeeded.
        boolean res = ioInterface.delete(qPackage.getUriString());
        if (res)
            notifyEventHappened(QpackageEventListener.EVENT_REMOVED, qPackage);
        return res;
    }

    public QProject edit(String path) throws QException {
        return system.readProject(path, getCurrentAuthor());
    }


    /**
     * Answer to edit a qPackage that is on external storage
     *
     * @param qPackage the package on the external storage
     * @return
     * @throws IOException if fail on import the package localy
     */
    public QProject imports(QPackage qPackage) throws IOException {
        return imports(qPackage, null);
    }


    /**
     * Answer to edit a qPackage that is on outside the app storage
     *
     * @param qPackage the package on exteral storage
     * @param cachedAs name to cache the package as locally
     * @return
     * @throws IOException if fail to copy the content localy
     */
    public QProject imports(QPackage qPackage, String cachedAs) throws IOException {
        String projectTitle = qPackage.getSummary().getTitle();
        // An empty name, or one equal to the title ignoring case, falls back to the package title.
        if (TextUtils.isEmpty(cachedAs) || projectTitle.equalsIgnoreCase(cachedAs))
            cachedAs = projectTitle;
        QSummary summary = qPackage.getSummary().copy();
        summary.setTitle(cachedAs);
        summary.setAuthor(QuasatroApp.getAuthor(), true);
        // Built from a copied summary carrying the current author, so the source package is not
        // modified.
        qPackage = system.packageBuilder().useModel(qPackage).setQSummary(summary).create();
        // Checked before saving, so an existing project under this name is overwritten and
        // reported as updated instead of created.
        final boolean isReplaced = exists(cachedAs);
        final String uri = getUri(cachedAs);
        system.save(qPackage, uri);
        notifyEventHappened(isReplaced ? QpackageEventListener.EVENT_UPDATED : QpackageEventListener.EVENT_CREATED, uri);
        return edit(uri);
    }


    /**
     * Create a new project with the specified name
     *
     * @param title the project name
     * @return
     * @throws IOException
     */
    public QProject newProject(String title) throws IOException {

        String uriString = getUri(title);

        Author author = getCurrentAuthor();
        QSummary.Config config = new QSummary.Config();

        config.setSmartChoiceEnable(true);
        // Upper-cased language code, e.g. "en" becomes "EN".
        config.setLanguage((Locale.getDefault().getLanguage()).toUpperCase());
        config.setDuration(DEFAULT_QUESTIONNAIRE_DURATION);

        Bundle bundle = new Bundle();

        QProject qproject = system.newProject(uriString.trim(), title, author, config, bundle);
        if (qproject != null)
            this.notifyEventHappened(QpackageEventListener.EVENT_CREATED, qproject);

        return qproject;
    }

    /**
     * Perform search on q-project.
     * The searh will be done on the basis of name, title, decription
     *
     * @param key key word to crieria the search
     * @return the list of @List<QuestionnairePackage>
     */
    public List<QPackage> search(String key) {
        List<QPackage> resultql = new ArrayList<>();
        // Keys shorter than two characters return an empty list without reading any project.
        if (TextUtils.isEmpty(key) || key.length() == 1)
            return resultql;
        // Every search reads all projects through list(), with the same deletion of unreadable
        // ones.
        for (QPackage qPackage : list()) {
            try {
                // Case-insensitive match on name, title or description; a package whose fields
                // cannot be read is skipped.
                if (qPackage.getName().toLowerCase().contains(key.toLowerCase())
                        || qPackage.getSummary().getTitle().toLowerCase().contains(key.toLowerCase())
                        || qPackage.getSummary().getDescription().toLowerCase().contains(key.toLowerCase()))
                    resultql.add(qPackage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return resultql;
    }

    @Override
    public ContentSummary getContentSummary() {
        return ContentSummary.from(list());
    }

    public boolean rename(QProject q, String newabsoluteUri) throws IOException {
        String oldUriString = q.getUriString();
        // The argument is used both as the new title and, through getUri, as the new location.
        String newUriString = getUri(newabsoluteUri);
        // The title is changed before the move; if the move fails it stays changed in memory but
        // is not saved.
        q.getSummary().setTitle(newabsoluteUri);
        q.getSummary().notifyUpdated();
        boolean res = q.rename(newUriString);
        if (res) {
            // Listeners see the old uri removed; the save then stores the project at its new
            // place.
            this.notifyEventHappened(QpackageEventListener.EVENT_REMOVED, oldUriString);
            q.save();
        }

        return res;
    }


    public boolean sync(QProject qProject) {
        boolean res = qProject.sync();
        // A sync event is sent whether or not the sync succeeded.
        invalidate(qProject);
        return res;
    }

    /**
     * Build marks  policy definition repository
     *
     * @return
     */
    @Deprecated
    public MarksPolicyDefinitionRepository getMarksPolicyDefinitionRepository() {
        return new HardCodedMarksPolicyDefinitionRepository(getApplicationContext());
    }

    /**
     * Build rating policy definition repository
     *
     * @return
     */
    public Repository<RatingPolicyDefinition> getRatingPolicyDefinitionRepository() {
        // Created on first use unless a repository was set beforehand through
        // useRatingPolicyDefinitionRepository.
        if (ratingPolicyDefinitionRepository == null) {
            ratingPolicyDefinitionRepository = new HardCodedRatingPolicyDefinitionRepository(getApplicationContext());
        }
        return ratingPolicyDefinitionRepository;
    }

    public SubjectRepository getSubjectRepository() {
        if (subjectRepository == null) {
            // Created on first use unless one was set through useSubjectRepository.
            subjectRepository = new SQLiteSubjectRepository(QuasatroApp.getInstance().getDbName());
        }
        return subjectRepository;
    }

    public KnowledgeLevelRepository getKnowledgeLevelRepository() {
        if (knowledgeLevelRepository == null) {
            // Created on first use unless one was set through useKnowledgeLevelRepository.
            knowledgeLevelRepository = new SQLiteKnowledgeLevelRepository(QuasatroApp.getInstance().getDbName());
        }
        return knowledgeLevelRepository;
    }


    /**
     * Check if the project exist the project aded to the cache-location
     *
     * @param project the project name
     * @return true if already exitst
     */
    public boolean exists(String project) {
        String uriString = getUri(project);
        return system.exists(uriString);
    }


    /**
     * Get the sanitized Uri for a project
     *
     * @param projectName
     * @return
     */
    @Override
    public String getUri(String projectName) {
        // Lower-cases and swaps path and uri special characters, e.g. "My/Quiz#1" becomes
        // "my-quiz~1". Distinct names can map to the same uri: "A/b" and "a-B" both give "a-b".
        projectName = projectName.toLowerCase().replace("/", "-").replace("\\", "_").replace("#", "~").replace("?", "+").replace("%", "--").replace("^", "++")
                .replace("[", "(").replace("]", ")").replace("{", "(").replace("}", ")").replace("<", "(").replace(">", ")")
                .replace("`", "'").replace("\"", "'");
        String uri = SCHEME + "://" + fileCache.getDir(projectName).getAbsolutePath();
        // Always ends with "/".
        return uri.endsWith("/") ? uri : uri + "/";
    }


    public String copy(QProject qPackage, String newQPackageName) throws IOException {
        return copy(qPackage, newQPackageName, null);
    }


    /**
     * Create a copy of the project under a new name
     *
     * @param qPackage  the package to copy
     * @param target    the new name of the copy
     * @param qpackedId the new identifier of the questionnaire
     * @return the uri of the new qpackage
     * @throws IOException
     */
    public String copy(QProject qPackage, String target, String qpackedId) throws IOException {
        final QProject copy = (QProject) qPackage.clone();
        final String uri = getUri(target);
        // With a new id the questionnaire is cloned, so the copy does not share it with the
        // source.
        if (!TextUtils.isEmpty(qpackedId)) {
            final Questionnaire questionnaire = qPackage.getQuestionnaire().copy();
            copy.setQuestionnaire(questionnaire);
            copy.setId(qpackedId);
            // A base id inherited from the source is kept; the source id is recorded only when none
            // is present.
            if (!copy.containExtra(EXTRA_BASE_QID))
                copy.putExtra(EXTRA_BASE_QID, qPackage.getId());
        }
        copy.setTitle(target);
        copy.notifyUpdated();
        system.save(copy, uri);
        notifyEventHappened(QpackageEventListener.EVENT_CREATED, uri);
        return uri;
    }

    @Override
    public Author getCurrentAuthor() {
        return QuasatroApp.getAuthor();
    }


    public boolean hasProject() {
        // Any entry in the projects root counts, including one that list() would fail to open.
        return fileCache.getRootDir().list().length > 0;
    }

    public String generateID() {
        return ToolKits.generateID(getCurrentAuthor());
    }

    public EditorLauncher newLauncher() {
        return new EditorLauncher();
    }


    @Override
    public void onEvent(QSystem system, int event, String path, int state, PayLoad payLoad) {
        // EVENT_MODIFY: package saved by the system
        if (event == EVENT_MODIFY) {
            notifyEventHappened(QpackageEventListener.EVENT_UPDATED, (QPackage) payLoad.getVariable(0));
        }
    }

}
