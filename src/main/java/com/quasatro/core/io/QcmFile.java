/*
 * Wraps a stored question package: the summary (title, author, contributors, extras, permissions)
 * and the questionnaire of Qcm items are read and edited through the inherited package state. Most
 * metadata methods fetch getSummary() and either delegate to it or return null, false or -1 when
 * it is absent. The questionnaire is loaded lazily by getQuestionnaire(), which carries over items
 * appended before the first fetch. The nested ResEditor subclasses attach media to the
 * questionnaire or to a single Qcm entity. They record a type-to-path link in a UriMap and, for
 * files and streams, write the bytes into the package under "res/<type>/<name>" through the
 * IOHandler. Writes and deletes in the editors run a SecurityManager check first.
 */
package com.quasatro.core.io;

import com.google.gson.Gson;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import app.util2.StringUtils;

public class QcmFile extends QPackageImpl implements EditableIconItem {

    public QcmFile(String package_uri, IOHandler ioHandler) {
        super(package_uri, ioHandler);
    }

    @Override
    public QPackage.Resource getResource() {
        return getResource(true);
    }

    /**
     * Attention: il est reposnsable de vous de lancer l'exception
     * s'il y-a eu une erreur 'Unsupport Encoding x'
     */
    @Override
    public void setUpPermission(String key, int accessPermission) throws UnsupportedEncodingException {
        // The permission change goes into the summary config first; the encryption description is
        // then rebuilt from that config.
        QSummary summary = getSummary();
        summary.getConfig().setUpPermission(key, accessPermission);
        if (isEncryptionProtected()) {
            if (protectionDescription != null) {
                // The current password is read before setUp and put back afterwards, so the
                // rebuilt description keeps the key in use before the call.
                String password = protectionDescription.getPassword();
                protectionDescription.setUp(summary.getConfig());
                protectionDescription.setKey(password);
            }
        }
    }

    public void useFeatures(List<QSummary.Feature> features) {
        this.getSummary().useFeatures(features);
    }

    public QcmFile(String package_uri, IOHandler ioHandler, boolean originalEntries) {
        super(package_uri, ioHandler, originalEntries);
    }

    @Override
    protected QPackage.Resource getResource(boolean ignoreOriginalEntries) {
        return super.getResource(ignoreOriginalEntries);
    }

    public void useFeatures(QSummary.Feature... features) {
        this.getSummary().useFeatures(features);
    }

    public QcmFile(QcmFile source) {
        super(source);
    }

    /**
     * Same copy as the single-argument constructor, but the copy then answers to another package
     * uri, so its resource paths resolve against that location.
     */
    public QcmFile(QcmFile source, String alternativePackageUri) {
        super(source);
        this.uriString = alternativePackageUri;
    }

    /**
     * Attention: il est reposnsable de vous de lancer l'exception
     * s'il y-a eu une erreur 'Unsupport Encoding x'
     */
    @Override
    public void setUpPermission(String key, String password, int accessPermission) throws UnsupportedEncodingException {
        QSummary summary = getSummary();
        summary.getConfig().setUpPermission(key, password, accessPermission);
        if (isEncryptionProtected()) {
            if (protectionDescription != null) {
                String oldPass = protectionDescription.getPassword();
                protectionDescription.setUp(summary.getConfig());
                protectionDescription.setKey(oldPass);
            }
        }
    }

    /**
     * Asks the package's system to open this uri for editing and returns what it gives back,
     * rather than copying the in-memory state as copy() does.
     */
    public static QcmFile from(QcmFile qcmFile) {
        return qcmFile.getSystem().edit(qcmFile.getUriString());
    }

    public QcmFile append(Qcm qcm) {
        // Reads the questionnaire field directly instead of calling getQuestionnaire(), so nothing
        // is loaded here; the field must already be set, e.g. by setSummary or setQuestionnaire.
        if (questionnaire == null)
            throw new IllegalStateException("Project is not initialized, summary is undefined");
        questionnaire.addQcm(qcm);
        return this;
    }

    public QcmFile appendAll(List<Qcm> zalmeRel) {
        if (questionnaire == null)
            throw new IllegalStateException("Project is not initialized, summary is undefined");
        questionnaire.addZalmeRel(zalmeRel);
        return this;
    }

    public int appendContributor(Author contributor) {
        // Returns the contributor count after the insert, or -1 when there is no summary; whether
        // a repeated author raises the count depends on putContributor.
        QSummary summary = getSummary();
        if (summary == null)
            return -1;
        summary.putContributor(contributor);
        return summary.getContributors().size();
    }

    public boolean clearIcon() {
        QPackage.Resource resource = this.getResource();
        QPackage.Section.Entry entry = resource.getIconEntry();
        // Returns false without touching the summary when the package has no icon entry.
        if (entry == null)
            return false;
        boolean deleted = entry.delete();
        // The summary's icon link is cleared even when entry.delete() reports failure; the return
        // value carries only the delete result.
        getSummary().setIconUri(null);
        return deleted;
    }

    public void clearQcm() {
        // getQuestionnaire() may load or create the questionnaire first; the field is then erased
        // too, and the stored total is zeroed so getQcmCount falls back to counting the items.
        getQuestionnaire().eraseQcms();
        questionnaire.eraseQcms();
        questionnaire.getConfig().setTotalQuestionCount(0);
    }

    public boolean containExtra(String key) {
        return getSummary().getExtras().containsKey(key);
    }


    public QcmFile copy() {
        return new QcmFile(this);
    }

    /**
     * The encryption protection under its former names.
     */
    public boolean isProtected() {
        return isEncryptionProtected();
    }

    public boolean isProtectionOpened() {
        return isEncryptionProtectionOpened();
    }

    public boolean openProtection(String key) {
        return openEncryptionProtection(key);
    }

    public boolean disableProtection() {
        return disableEncryptionProtection();
    }


    /**
     * Désactive la protection empechant la modification de la permission d'accès
     */
    public void disablePermissionProtection() {
        // The permission check comes first; the owner password from the config is then used to
        // lift the protection, and only when permission protection is on.
        SecurityManager.checkPermission(this, 2);
        String pass = getConfig().getOwnerPassword();
        if (isPermissionProtected())
            getConfig().disablePermission(pass);
    }

    @Override
    public boolean exists() {
        return ioHandler.exists(this);
    }

    public Author getAuthor() {
        final QSummary summary = getSummary();
        if (summary == null)
            return null;
        return summary.getAuthor();
    }

    @Override
    public QSummary.Config getConfig() {
        final QSummary summary = getSummary();
        // Null when there is no summary, unlike getCreatedTime or getTitle, which call the summary
        // directly.
        return summary != null ? summary.getConfig() : null;
    }

    public List<Author> getContributors() {
        QSummary summary = getSummary();
        if (summary == null)
            return null;
        return summary.getContributors();
    }

    public long getCreatedTime() {
        return getSummary().getCreatedAtTimeStamp();
    }

    @Override
    public String getDescription() {
        return getSummary().getDescription();
    }

    public QPackage.Section.Entry getEntry(String entryName) {
        return getEntrySection().getEntry(entryName);
    }

    public QPackage.QcmFileSection getEntrySection() {
        // Builds a new section rooted at the empty path on each call; nothing is cached.
        return new QPackage.QcmFileSection(this, "", ioHandler);
    }

    /**
     * Returns null for a missing key, and a value already of the requested type as it is. Any
     * other value is written as JSON by Gson and read back as tClass.
     */
    public <T> T getExtra(String id, Class<T> tClass) {
        final HashMap<String, Object> map = getSummary().getExtras();
        final Object object = map.get(id);
        if (object == null)
            return null;
        else if (!tClass.isAssignableFrom(object.getClass())) {
            // Assure qu'il s'agit du type demandé en convertissant l'objet
            final Gson objectMapper = new Gson();
            // The JSON round trip turns, for example, a Map whose keys match the fields of tClass
            // into a new tClass instance; the result is a new object, so changes to it do not
            // reach the stored extra.
            final String content = objectMapper.toJson(object);
            return objectMapper.fromJson(content, tClass);
        }
        // Reached only when the stored value is already an instance of tClass, so the unchecked
        // cast returns that same object.
        return (T) object;
    }

    public HashMap<String, Object> getExtras() {
        return getSummary().getExtras();
    }

    public String getId() {
        final QSummary summary = getSummary();
        if (summary == null)
            return null;
        return summary.getId();
    }

    public Author getLastKnownContributor() {
        List<Author> authors = getContributors();
        if (authors == null || authors.isEmpty())
            return null;
        // The last element of the contributor list; null when there is no summary or the list is
        // empty.
        return authors.get(authors.size() - 1);
    }

    @Deprecated
    public long getLastModified() {
        return getLastUpdatedTime();
    }

    public long getLastUpdatedTime() {
        return getSummary().getUpdatedAtTimeStamp();
    }

    public Qcm getQcm(int index) {
        List<Qcm> list = getZalmeRel();
        // An index at or beyond the list size gives null; a negative index goes to list.get
        // unchecked.
        if (list.size() <= index)
            return null;
        return list.get(index);
    }


    public int getQcmCount() {
        // when the questionnaire is not fetched,
        // we get QCM count in the summary
        int count = getSummary().getConfig().getTotalQuestionCount();
        if (count == 0) {

            if (this.questionnaire != null)
                count = this.questionnaire.getQuestionCount();
            else
                count = getQuestionCount();
        }

        return count;
    }

    public List<Qcm> getZalmeRel() {
        return getQuestionnaire().getQcms();
    }

    public QcmResEditor getQcmResEditor(int qcmIndex) {
        return getResEditor().getQcmResEditor(qcmIndex);
    }

    public int getQuestionCount() {
        return getQuestionnaire().getQuestionCount();
    }

    /**
     * Retourne le Questionnaire du projet.
     */
    @Override
    public Questionnaire getQuestionnaire() {
        List<Qcm> qcms = null;
        // Items appended before the first fetch sit in the field; they are copied into a new list
        // so they are still at hand after super.getQuestionnaire() runs.
        if (!isQuestionnaireFetched() && questionnaire != null) {
            qcms = new ArrayList<>(questionnaire.getQcms());
        }
        Questionnaire questionnaire;
        try {
            questionnaire = super.getQuestionnaire();
        } catch (QException e) {
            // A failed load is not propagated: a new questionnaire is built from the summary,
            // stored in the field and flagged as fetched.
            final QSummary summary = getSummary();
            this.questionnaire = new Questionnaire(summary);
            questionnaire = this.questionnaire;
            this.notifyQuestionnaireFetched();
        }

        // The carried-over items are added to the result. Example: two appended items plus a
        // stored questionnaire of five gives seven.
        if (qcms != null && !qcms.isEmpty()) {
            questionnaire.addZalmeRel(qcms);
            qcms.clear();
        }

        return questionnaire;
    }

    public QSumResEditor getResEditor() {
        // A new editor over the questionnaire's uri map on each call; link changes made through it
        // go into that map.
        return new QSumResEditor(getQuestionnaire().getUriMap());
    }

    public String getStringExtra(String key) {
        Object o = getSummary().getExtras().get(key);
        return o != null ? o.toString() : null;
    }

    @Override
    public String getTitle() {
        return getSummary().getTitle();
    }

    public boolean hadEdited(Author author) {
        return isAuthor(author) || isContributor(author);
    }

    public boolean hasExtras() {
        return !getSummary().getExtras().isEmpty();
    }

    public boolean hasQcms() {
        // Any exception from loading is swallowed and reported as false.
        try {
            final Questionnaire questionnaire = getQuestionnaire();
            return questionnaire != null && questionnaire.hasQcms();

        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Ignore les features de la permission d'accès
     *
     * @see #disablePermissionProtection()
     * @see #setUpPermission(String, String, int)
     */
    public void ignoreFeatures(String... features) {
        getSummary().ignoreFeatures(features);
    }

    public boolean isAuthor(Author author) {
        if (author == null)
            return false;
        String authorID = author.id;
        // Matches on author id only; a null argument, no author, or an author without id gives
        // false.
        return getAuthor() != null && getAuthor().id != null && getAuthor().id.equals(authorID);

    }

    public boolean isContributor(Author user) {
        return user != null && getSummary() != null && getSummary().isContributor(user);
    }

    public boolean notifyUpdated() {
        QSummary summary = getSummary();
        if (summary == null)
            return false;
        summary.notifyUpdated();
        return true;
    }

    public boolean putAsContributor(Author author) {
        QSummary summary = getSummary();
        if (summary == null)
            return false;
        summary.putContributor(author);
        return true;
    }

    public boolean putAsContributors(List<Author> authors) {
        QSummary summary = getSummary();
        if (summary == null)
            return false;
        summary.putContributors(authors);
        return true;
    }

    /**
     * Put an extra.
     */
    public void putExtra(String key, Object extra) {
        QSummary summary = getSummary();
        if (summary != null)
            summary.getExtras().put(key, extra);
    }

    public void putExtras(Bundle extras) {
        QSummary summary = getSummary();
        // A null or empty bundle is ignored, as is a missing summary.
        if (extras != null && !extras.isEmpty() && summary != null)
            summary.putExtras(extras);
    }

    public Questionnaire resetQuestionnaire() {
        // The new questionnaire is built without a summary and flagged as fetched;
        // getQuestionnaire checks that flag before carrying appended items over.
        this.questionnaire = new Questionnaire();
        notifyQuestionnaireFetched();
        return questionnaire;
    }

    public boolean setAsAuthor(Author author) {
        QSummary summary = getSummary();
        if (summary == null)
            return false;
        summary.setAuthor(author, true);
        return true;
    }

    @Override
    public void setDescription(String description) {
        getSummary().setDescription(description);
    }

    /**
     * Sets the location of the icon. Note that the icon is stored as a resource entry associated to the uri
     *
     * @param iconUri the uri of the icon image
     */
    @Override
    public void setIconUri(String iconUri) {
        try {
            // Goes through QSumResEditor, so the icon link is also written to the summary and the
            // questionnaire; an IOException is printed and swallowed, so the caller gets no
            // failure signal.
            getResEditor().setIcon(iconUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean setId(String id) {
        QSummary summary = getSummary();
        if (summary == null)
            return false;
        summary.setId(id);
        return true;

    }

    public void setQuestionnaire(Questionnaire questionnaire) {
        // Flagged as fetched so getQuestionnaire does not treat this instance as holding items
        // appended before a load.
        this.questionnaire = questionnaire;
        notifyQuestionnaireFetched();
    }

    public void setSummary(QSummary summary) {
        if (summary == null)
            throw new RuntimeException("Given summary can't be Null.");
        // An existing questionnaire takes the summary's values through fillFrom; otherwise a new
        // one is built from it and flagged as fetched.
        if (this.questionnaire != null) {
            this.questionnaire.fillFrom(summary);
        } else {
            this.questionnaire = createInitialQuestionnaire(summary);
            notifyQuestionnaireFetched();
        }
    }

    @Override
    public void setTitle(String title) {
        getSummary().setTitle(title);
    }

    public boolean updateContributorInformation(Author contributor) {
        QSummary summary = getSummary();
        if (summary == null)
            return false;
        return summary.updateContributorInformation(contributor);
    }

    /**
     * {@link com.quasatro.core.entities.Questionnaire} editor
     */
    public class QSumResEditor extends ResEditor {

        QSumResEditor(QPackage.UriMap resMap) {
            super(resMap);
        }

        QcmResEditor getQcmResEditor(int qcmIndex) {
            return new QcmResEditor(getQuestionnaire().getQcm(qcmIndex));
        }

        @Override
        public String set(String uriType, String path) throws IOException {
            // The base set has already stored the path in the uri map when the switch runs, so the
            // QException for an unsupported type leaves that link in place.
            final String newUri = super.set(uriType, path);
            switch (uriType) {
                case "images":
                    QcmFile.this.getSummary().setIconUri(newUri);
                    QcmFile.this.getQuestionnaire().setIconUri(newUri);
                    break;
                case "sounds":
                    QcmFile.this.getSummary().setSoundUri(newUri);
                    QcmFile.this.getQuestionnaire().setSoundUri(newUri);
                    break;
                default:
                    if (!uriType.toLowerCase().startsWith("x-"))
                        throw new QException("IO Entry not yet supported for Questionnaire resource.");

            }
            return newUri;
        }

        @Override
        public String set(String uriType, InputStream iStream, String name) throws IOException {
            // super.set itself calls set(uriType, path), which dispatches to the override above;
            // the mirroring therefore runs twice, and an unsupported type fails inside that inner
            // call before the stream is written.
            final String uri = super.set(uriType, iStream, name);
            switch (uriType) {
                case "images":
                    QcmFile.this.getSummary().setIconUri(uri);
                    QcmFile.this.getQuestionnaire().setIconUri(uri);
                    break;
                case "sounds":
                    QcmFile.this.getSummary().setSoundUri(uri);
                    QcmFile.this.getQuestionnaire().setSoundUri(uri);
                    break;
                default:
                    if (!uriType.toLowerCase().startsWith("x-"))
                        throw new QException("IO Entry not yet supported for Questionnaire resource.");

            }
            return uri;
        }

    }

    /**
     * Qcm.java editor
     */
    public class QcmResEditor {
        Qcm qcm;

        QcmResEditor(Qcm qcm) {
            this.qcm = qcm;
        }

        public QcmEntityResEditor getCommentResEditor(int index) {
            return new QcmEntityResEditor(qcm.getComment(index));
        }

        public QcmEntityResEditor getEntityResEditor(Qcm.QcmEntity qcmEntity) {
            return new QcmEntityResEditor(qcmEntity);
        }

        public QcmEntityResEditor getPropositionResEditor(int propositionIndex) {
            return new QcmEntityResEditor(qcm.getProposition(propositionIndex));
        }

        public QcmEntityResEditor getQuestionResEditor() {
            return new QcmEntityResEditor(qcm.getQuestion());
        }

        public Qcm getTarget() {
            return qcm;
        }
    }

    /**
     * {@link com.quasatro.core.entities.Qcm.QcmEntity} editor
     */
    public class QcmEntityResEditor extends ResEditor {

        Qcm.QcmEntity entity;

        QcmEntityResEditor(Qcm.QcmEntity entity) {
            super(entity.getUriMap());
            this.entity = entity;
        }

        /**
         * Looks the Qcm up by index in the host's questionnaire, not in the entity.
         */
        QcmFile.QcmResEditor getQcmResEditor(int i) {
            return new QcmResEditor(getQuestionnaire().getQcm(i));
        }

        public Qcm.QcmEntity getTarget() {
            return entity;
        }

        /**
         * Only the stream variant is overridden; set(uriType, File) reaches it, but set(uriType,
         * path) for a non-file link updates the uri map alone and not the entity's setters.
         */
        @Override
        public String set(String uriType, InputStream iStream, String name) throws IOException {
            final String uri = super.set(uriType, iStream, name);
            switch (uriType) {
                case "images":
                    entity.setImageUri(uri);
                    break;
                case "sounds":
                    entity.setSoundUri(uri);
                    break;
                case "videos":
                    entity.setVideoUri(uri);
                    break;
                case "fonts":
                    entity.setFontUri(uri);
                    break;
                case "animations":
                    entity.setAnimationUri(uri);
                    break;
                default:
                    entity.setXUri(uriType, uri);
            }
            return uri;
        }

    }

    /**
     * Base editor keyed by resource type ("images", "sounds", ...); each type maps to either an
     * in-package path beginning with "res/" or an external link kept as given.
     */
    public abstract class ResEditor {
        final QPackage.UriMap uriMap;

        public QPackage.Section.Entry getResEntry(String type, String name) {
            return getResource().getEntry(type, name);
        }

        public String set(String uriType, InputStream iStream, String name) throws IOException {
            SecurityManager.checkPermission(QcmFile.this, 48);

            // Example: type "images" with name "a.png" gives "res/images/a.png". When the type
            // already maps to a different path, that older resource is deleted first.
            String path = "res/" + uriType + "/" + name;
            if (!Objects.equals(path, uriMap.get(uriType)))
                if (uriMap.containsKey(uriType)) {
                    deleteByType(uriType);
                }
            set(uriType, path);
            // The package uri and the relative path form the write target; the stream is written,
            // the summary is marked updated, and the relative path is returned. The stream is not
            // closed in this method.
            URI uri = QFileUtils.createURI(uriString, path);
            ioHandler.getWriter(QcmFile.this).writeStream(ioHandler, iStream, uri);
            notifyUpdated();
            return path;
        }

        public String setAnimation(String animaionUri) throws IOException {
            return set("animations", animaionUri);
        }

        public String setFont(String fontUri) throws IOException {
            return set("fonts", fontUri);
        }

        public String setIcon(String imageUri) throws IOException {
            return set("images", imageUri);
        }

        public String setSound(String soundUri) throws IOException {
            return set("sounds", soundUri);
        }

        public String setVideo(String videoUri) throws IOException {
            return set("videos", videoUri);
        }

        public QPackage.Section.Entry getResEntry(String name) {
            return getResource().getEntry(name);
        }

        public String setAnimation(File animaionUri) throws IOException {
            return set("animations", animaionUri);
        }

        public String setFont(File fontUri) throws IOException {
            return set("fonts", fontUri);
        }

        public String setIcon(File imageUri) throws IOException {
            return set("images", imageUri);
        }

        public String setSound(File soundUri) throws IOException {
            return set("sounds", soundUri);
        }

        public String setVideo(File videoUri) throws IOException {
            return set("videos", videoUri);
        }

        public String setAnimation(InputStream animaionUri, String name) throws IOException {
            return set("animations", animaionUri, name);
        }

        public String setFont(InputStream fontUri, String name) throws IOException {
            return set("fonts", fontUri, name);
        }

        public String setIcon(InputStream imageUri, String name) throws IOException {
            return set("images", imageUri, name);
        }

        public String setSound(InputStream soundUri, String name) throws IOException {
            return set("sounds", soundUri, name);
        }

        public String setVideo(InputStream videoUri, String name) throws IOException {
            return set("videos", videoUri, name);
        }

        public String setAnimation(InputStream animaionUri) throws IOException {
            // The name-less stream variants use fixed names, "sound" for every type but images,
            // which gets "icon"; setVideo(stream) writes to "res/videos/sound", and a second call
            // for the same type targets the same path.
            return set("animations", animaionUri, "sound");
        }

        public String setFont(InputStream fontUri) throws IOException {
            return set("fonts", fontUri, "sound");
        }

        public String setIcon(InputStream imageUri) throws IOException {
            return set("images", imageUri, "icon");
        }

        public String setSound(InputStream soundUri) throws IOException {
            return set("sounds", soundUri, "sound");
        }

        public String setVideo(InputStream videoUri) throws IOException {
            return set("videos", videoUri, "sound");
        }

        /**
         * <p>Lie une ressource valide et stocke son chemin dans le projet</p>
         * <p>Il peut s'agir d'une reference à une ressource dans se projet</p>
         * La méthode échoue si la ressource ne peut être lu par le {@link IOHandler} Attaché au projet
         *
         * @param uriType Représente le type d'uri à lier à la ressource dans le projet
         *                Ex.: "animations" pour les fichiers animation
         *                Ex.: "fonts" pour les fichiers de polices
         *                Ex.: "images" pour les images
         *                Ex.: "sounds" pour les fichiers sonnores
         *                Ex.: "videos" pour les fichiers vidéos
         * @param path    Le lien vers la resource à lier au projet
         * @return Le chemin complet dans le projet quand la méthode à quitter sans problème
         * Voir {@link QPackage.UriMap} pour plus de détail sur "uriType" ou "lien de ressource"
         */
        public String set(String uriType, String path) throws IOException {
            SecurityManager.checkPermission(QcmFile.this, 48);
            // Three cases. A path inside this package must exist and yields its fragment, the
            // in-package path after "#", with the map untouched. A file: uri is copied in through
            // set(uriType, File). Anything else is stored as given.
            if (path.startsWith(QcmFile.this.getUriString())) {
                if (!ioHandler.exists(path))
                    throw new QPackage.ResNotFoundException("No resource found at uri:" + path);
                else
                    return QFileUtils.createURI(path).getFragment();
            }

            URI uri = QFileUtils.createURI(path);
            // Example: "file:/tmp/a.png" for "images" is opened and written into the package,
            // returning "res/images/a.png".
            if ("file".equalsIgnoreCase(uri.getScheme()))
                return set(uriType, new File(uri.getPath()));
            String old = uriMap.get(uriType);
            if (!path.equals(old)) {
                if (uriMap.containsKey(uriType)) {
                    // Only an older link that points inside the package ("res/") is deleted; an
                    // older external link is just overwritten by the put below.
                    if (old != null && old.startsWith("res/"))
                        deleteByType(uriType);
                }
            }

            uriMap.put(uriType, path);
            return path;
        }

        /**
         * <p>Ajoute une ressource dans la section ressource du fichier</p>
         *
         * @param uriType Représente le type d'uri à lier à la ressource dans le projet
         *                Ex.: "animations" pour les fichiers animation
         *                Ex.: "fonts" pour les fichiers de polices
         *                Ex.: "images" pour les images
         *                Ex.: "sounds" pour les fichiers sonnores
         *                Ex.: "videos" pour les fichiers vidéos
         * @param file    Le fichier de resource à ajouter
         * @return Le chemin complet dans le projet quand la méthode à quitter sans problème
         * Voir {@link QPackage.UriMap} pour plus de détail sur "uriType" ou "lien de ressource"
         */
        public String set(String uriType, File file) throws IOException {
            // The stream is opened here and handed to the stream variant, which writes it; neither
            // method closes it.
            final FileInputStream iStream = new FileInputStream(file);
            return set(uriType, iStream, file.getName());
        }

        ResEditor(QPackage.UriMap resMap) {
            this.uriMap = resMap;
        }

        public boolean delete(String resType, String res) {
            try {
                // The map key is removed only when it still points at the deleted entry's absolute
                // path; any exception is printed and reported as false.
                QPackage.Section.Entry entry = getResEntry(resType, res);
                String name = entry.getAbsolutePath();
                if (entry.delete()) {
                    if (name.equals(uriMap.get(resType)))
                        uriMap.remove(resType);
                    return true;
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            return false;
        }

        public void deleteAll() {
            // Iterates over a copy of the keys because deleteByType removes entries from the map.
            for (String k : new ArrayList<>(uriMap.keySet()))
                deleteByType(k);
        }

        public boolean deleteByPath(String resPath) {
            try {
                // The permission check sits inside the try, so anything it throws is swallowed and
                // reported as false like an IO failure.
                SecurityManager.checkPermission(QcmFile.this, 48);
                String res = getResUri(resPath);
                // resPath is an in-package path; each type that maps to it is unlinked, but only
                // when the delete succeeded.
                boolean deleted = ioHandler.delete(res);
                if (deleted) {
                    for (String k : new ArrayList<>(uriMap.keySet()))
                        if (resPath.equals(uriMap.get(k)))
                            uriMap.remove(k);
                    return true;
                }
            } catch (Exception ignored) {
            }
            return false;
        }

        public String deleteByType(String resType) {
            // Here the permission check sits outside the try, so its failure reaches the caller;
            // IO failures are swallowed and give null.
            SecurityManager.checkPermission(QcmFile.this, 48);
            try {
                if (uriMap.containsKey(resType)) {
                    String res = uriMap.get(resType);
                    // A value with a uri scheme is an external link: it is unlinked without
                    // deleting anything. Example: "images" mapped to "res/images/a.png" deletes
                    // "<package uri>#res/images/a.png" and returns "res/images/a.png" on success.
                    if (QFileUtils.createURI(res).getScheme() != null)
                        return uriMap.remove(resType);
                    res = getResUri(res);
                    if (ioHandler.delete(res))
                        return uriMap.remove(resType);
                }
            } catch (Exception ignored) {
            }
            return null;
        }

        public boolean deleteByUri(String res) {
            SecurityManager.checkPermission(QcmFile.this, 48);
            try {
                // res is a full uri; after a successful delete, every type whose value equals it,
                // either directly or through getResUri, is unlinked.
                boolean deleted = ioHandler.delete(res);
                if (deleted) {
                    for (String k : new ArrayList<>(uriMap.keySet())) {
                        String v = uriMap.get(k);
                        if (v != null && (res.equals(v) || res.equals(getResUri(v))))
                            uriMap.remove(k);
                    }
                    return true;
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            return false;
        }

        public QcmFile getHost() {
            return QcmFile.this;
        }

        public QPackage.Section.Entry getImageResEntry() {
            String res = uriMap.get("images");
            // A missing or empty "images" link gives null instead of a lookup.
            if (StringUtils.isEmpty(res))
                return null;
            return getResEntry(res);
        }

        public QPackage.Section.Entry getResEntryByType(String type) {
            String res = uriMap.get(type);
            if (StringUtils.isEmpty(res))
                return null;
            return getResEntry(res);
        }

        public String getResUri(String path) {
            // Example: package uri "p.qcm" and path "res/images/a.png" give
            // "p.qcm#res/images/a.png"; set(uriType, path) reads this fragment back.
            return QcmFile.this.getUriString() + "#" + path;
        }

        public QPackage.UriMap getUriMap() {
            return new QPackage.UriMap(uriMap);
        }

    }
}
