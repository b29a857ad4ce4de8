/*
 * Represents one questionnaire package stored at a URI, whose contents are loaded lazily through
 * an IOHandler. The summary is read first into a Questionnaire, which also serves as the package's
 * QSummary. The full question list is read only on demand and copied into zalmeRel, a list the
 * questionnaire shares. Encryption and permission state sits in a nested ProtectionDescription,
 * set up from the summary's config, which turns a clear password into an encrypted key and a hash;
 * most protection calls require protection to be opened first. Saving, moving and transactions go
 * to the QSystem behind the handler, and the parcel and JSON forms carry the URI.
 */
package com.quasatro.core.io;

import json.JsonMapper;

import android.os.Parcel;
import android.os.Parcelable;

import app.util2.StringUtils;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.interfaces.JSONable;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONException;
import org.json.JSONObject;

public class QPackageImpl implements QPackage, Parcelable, JSONable, IconItem, Cloneable {
    /**
     * The parcelled string is the package uri, from which the QcmFile is read again.
     */
    public static final Parcelable.Creator<QcmFile> CREATOR = new Parcelable.Creator<QcmFile>() {
        @Override
        public QcmFile createFromParcel(Parcel source) {
            // Only the URI crosses the parcel, so the receiver gets whatever Quasatro.read builds
            // for that URI, not the sender's in-memory state.
            return Quasatro.read(source.readString());
        }

        @Override
        public QcmFile[] newArray(int size) {
            return new QcmFile[size];
        }
    };

    public static final String DIR_RES = "res/";
    public static final String TAG = "qcmfile";
    public static final String TAG_ID = TAG + ".id";
    public static final String MIME_TYPE = "application/qcm";
    protected Questionnaire questionnaire;
    /**
     * Created eagerly, so protection calls never see a null description on a package made through
     * the constructors.
     */
    protected ProtectionDescription protectionDescription = new ProtectionDescription();
    transient Resource resource;
    String type;
    String uriString;
    private boolean isQuestionnaireFetched = false;
    private boolean isQuestionnaireStreamEncrypted = false;
    /**
     * A null value means the timestamp has not been read yet; see lastModifiedAt(boolean).
     */
    private Long cachedLastModifiedAt;
    transient IOHandler ioHandler;

    /**
     * Holds the loaded Qcms. getQuestionnaire(boolean) and createInitialQuestionnaire hand this
     * same instance to the questionnaire, so it is cleared and refilled in place rather than
     * replaced.
     */
    final List<Qcm> zalmeRel = new ArrayList<>();

    QPackageImpl(String uriString, IOHandler ioHandler) {
        this.ioHandler = ioHandler;
        type = "qcm";
        this.uriString = uriString;
    }

    public static final QcmFile fromJson(JSONObject json) {
        return fromJson(json.toString());
    }

    public static final QcmFile fromJson(String json) {
        return new JsonMapper().readValue(json, QcmFile.class);
    }

    @Override
    public Questionnaire getQuestionnaire() {
        // Forces a reload only when no questionnaire with Qcms is held and nothing has been
        // fetched yet. For example, a summary-only questionnaire without Qcms and a false flag
        // passes true.
        return getQuestionnaire((questionnaire == null || !questionnaire.hasQcms()) && !isQuestionnaireFetched());
    }

    @Override
    public Resource getResource() {
        return getResource(false);
    }

    @Override
    public long lastModifiedAt() {
        try {
            // An IOException is printed and reported as 0.
            return ioHandler.getLastModifiedAt(getURI());
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public void protect(String clearAesKey) {
        // Uses a fixed default algorithm identifier and otherwise follows protect(Protection).
        protect(new Protection("quasatro-aes-1", clearAesKey));
    }

    public boolean requestPermission(int perm) {
        return requestPermission(perm, null);
    }

    /**
     * Returns this package so the call can be chained.
     */
    public QPackage save() throws IOException {
        getSystem().save(this);
        return this;
    }

    public QPackage saveAs(final String newPath) throws IOException {
        // A path that resolves to another QSystem is saved there. An unresolved path falls back to
        // this package's own system.
        QSystem system = Quasatro.resolveQSystem(newPath);
        if (system == null)
            system = getSystem();

        // Summary and questionnaire are supplied as Callables returning copies, so the new package
        // shares neither object with this one. The questionnaire Callable may first load the full
        // question list.
        QPackage copy = system.packageBuilder()
                .useModel(QPackageImpl.this, true)
                .setQSummary(new Callable<QSummary>() {
                    @Override
                    public QSummary call() {
                        return getSummary().copy();
                    }
                })
                .setQuestionnaire(new Callable<Questionnaire>() {
                    public Questionnaire call() {
                        return getQuestionnaire().copy();
                    }
                })
                .setUri(newPath)
                .create();
        system.saveAs(copy, newPath, true);
        // The package returned by acquires for the new path replaces the builder's result as the
        // return value.
        copy = system.acquires(copy, newPath);
        return copy;
    }

    public void setUpPermission(int perm) throws UnsupportedEncodingException {
        getSummary().getConfig().setUpPermission(null, perm);
    }

    public boolean sync() {
        return sync(true);
    }

    @Deprecated
    public Thread syncAsync() {
        return syncAsync(false);
    }

    @Override
    public QcmFile clone() {
        try {
            // Shallow copy: the clone shares zalmeRel, questionnaire and protectionDescription with
            // this instance.
            return (QcmFile) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads the whole questionnaire through the handler but keeps only its Qcms. The
     * summary-backed questionnaire instance stays the same, so earlier references to it remain
     * valid.
     */
    public Questionnaire getQuestionnaire(boolean forceRefresh) {
        // Without forcing, this reloads when no questionnaire exists, or when nothing has been
        // fetched yet and the config counts questions. For example, a summary reporting 12
        // questions with the flag false triggers a read, while a count of 0 does not.
        if (forceRefresh || (questionnaire == null || (!isQuestionnaireFetched() && questionnaire.getConfig().getTotalQuestionCount() != 0))) {
            // Makes sure questionnaire is non-null before setQcms below. An unreadable summary
            // surfaces here as SummaryNoFoundException.
            _getSummary();
             Questionnaire fullQuestionnaire = ioHandler.readQuestionnaire(this);
            zalmeRel.clear();
            // zalmeRel is reused and handed to the questionnaire, so the questionnaire and this
            // package hold the same list instance.
            zalmeRel.addAll(fullQuestionnaire.getQcms());
            questionnaire.setQcms(zalmeRel);
        }
        // The fetched flag is set even when no reload happened.
        notifyQuestionnaireFetched();
        return questionnaire;
    }

    protected Resource getResource(boolean forceRefresh) {
        // The Resource is built once and cached until a forced refresh.
        if (resource != null && !forceRefresh)
            return resource;
        return resource = new Resource(this, ioHandler);
    }

    public void protect(String encryptionAlgorithm, String clearAesKey) {
        protect(new Protection(encryptionAlgorithm, clearAesKey));
    }

    public boolean requestPermission(int permission, String password) {
        // The summary decides the permission. Encryption is unlocked only after a grant.
        boolean granted = getSummary().requestPermission(password, permission);
        if (granted && !isEncryptionProtectionOpened()) {
            // The key used to open encryption is the user password from the config, not the
            // password passed in.
            password = getSummary().getConfig().getUserPassword();
            try {
                openEncryptionProtection(password);
            } catch (Exception e) {
                // the encoding failure surfaces unchecked from ProtectionDescription.invalidate()
                if (!(e instanceof UnsupportedEncodingException))
                    throw e;
                e.printStackTrace();
                // An encoding failure while opening turns a granted permission into a refusal.
                // Every other exception propagates.
                granted = false;
            }
        }
        return granted;
    }

    public void save(boolean force) throws IOException {
        getSystem().save(this, force);
    }

    public void setUpPermission(String password, int perm) throws UnsupportedEncodingException {
        getSummary().getConfig().setUpPermission(password, perm);

    }

    public boolean sync(boolean full) {
        try {
            // Reads a fresh summary from storage and merges it into the existing questionnaire, so
            // references to that questionnaire stay valid. If nothing is loaded yet, the resulting
            // exception makes sync return false.
            Questionnaire newQuestionnaire = readQuestionnaireSummary();
            questionnaire.fillFrom(newQuestionnaire);
            if (isQuestionnaireFetched) {
                // Clearing the flag first means that with full == false, getQuestionnaire still
                // reloads when the config counts questions.
                isQuestionnaireFetched = false;
                getQuestionnaire(full);
            }
            // This is not a forced refresh, so an already cached Resource is kept.
            getResource();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Deprecated
    public Thread syncAsync(final boolean quest) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sync(quest);
            }
        });
        thread.start();
        return thread;
    }

    public long lastModifiedAt(boolean force) {
        // The first call, or a forced one, queries the handler. Later calls return the cached
        // value, including a 0 cached after a failed read.
        if (force || cachedLastModifiedAt == null)
            cachedLastModifiedAt = lastModifiedAt();
        return cachedLastModifiedAt;
    }

    public void protect(Protection protection) {
        // This throws when the summary is encryption protected and no password is held yet.
        if (!isEncryptionProtectionOpened())
            throw new com.quasatro.core.security.SecurityManager.SecurityException("current qcmFile is already protected, you have to openProtection first before applying new one.");

        if (isPermissionProtected() && !isUserHasPermission(QSummary.Config.PERMISSION_ALL)) {
            throw new com.quasatro.core.security.SecurityManager.SecurityException("current qcmFile is write-protected, you have to properly request 'Permission.EDIT_ALL' permission first before applying encryption password.");
        }
        // Re-reads the stored key, algorithm and hash from the current config. The fields below
        // then override the password and algorithm, and invalidate recomputes the encrypted key
        // and hash from them.
        protectionDescription.setUp(getConfig());
        this.protectionDescription.password = protection.password;
        this.protectionDescription.encryptionAlgorithm = protection.encryptionAlgorithm;
        this.protectionDescription.invalidate();

    }

    public void setUpPermission(String ownerPwd, String encryptionAlgorithm, int permission) throws UnsupportedEncodingException {
        getSummary().getConfig().setUpPermission(ownerPwd, encryptionAlgorithm, permission);
    }

    public void setUpPermission(String ownerPwd, String userPwd, String encryptionAlgorithm, int permission) throws UnsupportedEncodingException {
        getSummary().getConfig().setUpPermission(ownerPwd, userPwd, encryptionAlgorithm, permission);
    }

    QPackageImpl(String uri, IOHandler io, boolean useQSummary) {
        // Reading the summary eagerly makes an invalid package fail at construction with
        // SummaryNoFoundException.
        this(uri, io);
        if (useQSummary)
            _getSummary();
    }

    @Deprecated
    public boolean requestPermission(String password, int permission) {
        return requestPermission(permission, password);
    }

    QPackageImpl(QcmFile copy) {
        this(copy.uriString, copy.ioHandler);
        // The questionnaire is deep-copied through copy(), and the package counts as fetched
        // whenever a copy exists.
        this.questionnaire = copy.getQuestionnaire() != null ? copy.getQuestionnaire().copy() : null;
        if (copy.protectionDescription != null)
            protectionDescription.setUp(this.questionnaire.getConfig(), copy.protectionDescription.getPassword());
        if (this.questionnaire != null) isQuestionnaireFetched = true;
    }

    public QPackage saveAs(File newFile) throws IOException {
        return saveAs(newFile.getAbsolutePath());
    }

    public QPackage saveAs(final QSystem system, String absolutePath) throws IOException {
        // Delegates when the target uses the same system or the same IO interface. saveAs(String)
        // then resolves the system from the path itself.
        if (system == getSystem() || system.getIoInterface() == getSystem().getIoInterface())
            return saveAs(absolutePath);

        // Unlike saveAs(String), the model is applied without the extra flag, and no URI is set on
        // the builder.
        QPackage clone = system.packageBuilder()
                .useModel(QPackageImpl.this)
                .setQSummary(new Callable<QSummary>() {
                    @Override
                    public QSummary call() {
                        return getSummary().copy();
                    }
                })
                .setQuestionnaire(new Callable<Questionnaire>() {
                    public Questionnaire call() {
                        return getQuestionnaire().copy();
                    }
                })
                .create();
        system.saveAs(clone, absolutePath, true);
        clone = system.acquires(clone, absolutePath);
        return clone;
    }

    @SneakyThrows
    private QSummary _getSummary() {
        try {
            // Reads the summary only when nothing is held yet. An existing questionnaire already
            // serves as the summary.
            return questionnaire == null ? questionnaire = readQuestionnaireSummary() : questionnaire;
        } catch (IOException e) {
            // The IOException is wrapped here, and @SneakyThrows lets checked exceptions leave
            // without a throws clause.
            throw new SummaryNoFoundException("Invalid QcmFile, summary is missing or corrupted.", e);
        }
    }

    public static URI createURI(QPackage file) {
        return QFileUtils.createURI(file.getUriString());
    }

    private Questionnaire readQuestionnaireSummary() throws IOException {
        // Builds a summary-only questionnaire. The protection description is rebound to the
        // freshly read config before that config is wrapped.
        QSummary summary = ioHandler.readSummary(QPackageImpl.this);
        protectionDescription.setUp(summary.getConfig());
        QSummary.Config config = new QSummary.Config(protectionDescription);
        Questionnaire summaryQuest = new Questionnaire(summary, config);
        // Records whether the stored question stream is encrypted, as the summary reports it.
        isQuestionnaireStreamEncrypted = summary.isEncryptionProtected();
        return summaryQuest;
    }

    public void beginTransactionalChanges() throws QException, FileNotFoundException {
        getSystem().beginTransactionalChanges(this);
    }

    public void commitChanges() throws IOException {
        getSystem().commitChanges(this);
    }

    /**
     * Keeps the encryption state derived from a summary config: the encrypted key, the algorithm,
     * the password hash and, in memory, the clear password. The config and the password are
     * excluded from Java serialization.
     */
    public static final class ProtectionDescription {
        private transient QSummary.Config config;
        private String encryptedKey;
        private String encryptionAlgorithm;
        private transient String password;
        private String passwordHash;

        public ProtectionDescription copy() {
            return copy(config);
        }

        public String getPassword() {
            return getPassword(this.config);
        }

        void setUp(QSummary.Config config) {
            setUp(config, null);
        }

        public ProtectionDescription copy(QSummary.Config config) {
            ProtectionDescription copy = new ProtectionDescription();
            copy.password = this.password;
            copy.encryptedKey = this.encryptedKey;
            copy.encryptionAlgorithm = this.encryptionAlgorithm;
            // The config is copied, so the copy does not share it. The clear password is carried
            // over as is.
            copy.config = config.copy();
            copy.passwordHash = this.passwordHash;
            return copy;
        }

        String getPassword(QSummary.Config config) {
            // The result is cached in the field. If password is null, an encrypted key exists and
            // a config is given, password becomes config.getUserPassword() and stays set for later
            // calls.
            return password = password == null && encryptedKey != null && config != null ? config.getUserPassword() : password;
        }

        void setUp(QSummary.Config config, String key) {
            this.config = config;
            // All three stored values are replaced from the config, even with nulls. The password
            // changes only when a key is passed.
            encryptedKey = config.getEncryptedKey();
            encryptionAlgorithm = config.getEncryptionAlgorithm();
            passwordHash = config.getUserPasswordHash();
            if (key != null)
                password = key;
        }

        ProtectionDescription() {
        }

        public String getEncryptedKey() {
            return encryptedKey;
        }

        public String getEncryptionAlgorithm() {
            return encryptionAlgorithm;
        }

        public String getPasswordHash() {
            return passwordHash;
        }

        public QSummary.Config getStandardConfig() {
            return config;
        }

        @SneakyThrows
        public void invalidate() {
            // With a password present, the encrypted key is recomputed only if the config has an
            // owner password, and the hash is always recomputed.
            if (!StringUtils.isEmpty(password)) {
                if (!StringUtils.isEmpty(config.getOwnerPassword())) {
                    byte[] encrypted = com.quasatro.core.security.SecurityManager.encrypt(config.getEncryptionAlgorithm(), config.getOwnerPassword(), password);
                    this.encryptedKey = new String(encrypted, "UTF-8");
                }

                byte[] hash = com.quasatro.core.security.SecurityManager.hash(config.getHashingAlgorithm(),password);
                this.passwordHash = new String(hash,"UTF-8");
            } else if (password == null) {
                encryptedKey = null;
                passwordHash = null;
            }
        }

        /**
         * Clears all state except the bound config, which makes the package read as unprotected to
         * this description.
         */
        void reset() {
            encryptionAlgorithm = null;
            encryptedKey = null;
            passwordHash = null;
            password = null;
        }

        public void setEncryptionAlgorithm(String encryptionAlgorithm) {
            this.encryptionAlgorithm = encryptionAlgorithm;
        }

        void setKey(String key) {
            password = key;
            // The derived fields are recomputed right away, so the key and the hash always match
            // the new password.
            invalidate();
        }
    }

    /**
     * The new questionnaire is built around zalmeRel, so later loads refill the same list.
     */
    Questionnaire createInitialQuestionnaire(QSummary summary) {
        // Follows the same setup as readQuestionnaireSummary, but the questionnaire is built
        // around the shared list.
        protectionDescription.setUp(summary.getConfig());
        QSummary.Config config = new QSummary.Config(protectionDescription);
        return new Questionnaire(summary, config, zalmeRel, true);
    }

    @Override
    public boolean delete() {
        return ioHandler.delete(this);
    }

    @Override
    public int describeContents() {
        // Returns no special parcel content flags.
        return 0;
    }

    public boolean disableEncryptionProtection() {
        if (!isEncryptionProtectionOpened()) {
            // When protection isn't open, this tries a password cached or derived from the config
            // before giving up.
            String password = protectionDescription.getPassword(getConfig());
            if (password == null)
                throw new SecurityException("Current QcmFile is locked, you should call openEncryptionProtection($password) and submit the right password first.");
            else openEncryptionProtection(password);
        }

        if (isPermissionProtected() && !isUserHasPermission(QSummary.Config.PERMISSION_ALL)) {
            throw new com.quasatro.core.security.SecurityManager.SecurityException("current qcmFile is write-protected, you have to properly request 'Permission.EDIT_ALL' permission first before being able to sesable.");
        }

        // The full questionnaire is loaded before reset() clears the key and the password from the
        // description.
        getQuestionnaire();
        this.protectionDescription.reset();
        return true;
    }

    public void endTransactionalChanges(boolean discard) throws IOException {
        getSystem().endTransactionalChanges(this, discard);
    }

    @Override
    public boolean exists() {
        return ioHandler.exists(this);
    }

    public String getAbsoluteIconUri() {
        // For example, a package URI of "file:/q/a.qcm" with icon URI "icon.png" gives
        // "file:/q/a.qcm#icon.png".
        return getUriString() + "#" + getIconUri();
    }

    public QSummary.Config getConfig() {
        QSummary summary = getSummary();
        // Returns null when the summary cannot be read.
        if (summary == null)
            return null;
        return summary.getConfig();
    }

    @Override
    public String getDescription() {
        return getSummary().getDescription();
    }

    public String getEncoding() {
        return ioHandler.getEncoding();
    }

    @Override
    public String getIconUri() {
        return getSummary().getIconUri();
    }

    @Override
    public String getName() {
        // Takes the last segment of the URI path as the name.
        return new File(getURI().getPath()).getName();
    }

    public List<QSummary.Feature> getRequiredFeatures() {
        return getSummary().getUsedFeatures();
    }

    @Override
    public QSummary getSummary() {
        // The questionnaire doubles as the summary, so a loaded one is returned without any IO.
        if (questionnaire != null) return questionnaire;
        try {
            return questionnaire = readQuestionnaireSummary();
        } catch (IOException ignored) {
            // A read failure yields null rather than an exception, unlike _getSummary.
            return null;
        }
    }

    @Override
    public int getSupportedOperationFlags() {
        return ioHandler.getSupportedOperationFlags(getUriString());
    }

    @Override
    public QSystem getSystem() {
        return ioHandler.getSystem();
    }

    @Override
    public String getTitle() {
        return getSummary().getTitle();
    }

    @Override
    public String getType() {
        return type;
    }

    public URI getURI() {
        return QFileUtils.createURI(getUriString());
    }

    @Override
    public String getUriString() {
        return uriString;
    }

    @Override
    @Deprecated
    public boolean isEditable() {
        return ioHandler.isEditable(getUriString());
    }

    public boolean isEncryptionProtected() {
        return getSummary().isEncryptionProtected();
    }

    public boolean isEncryptionProtectionOpened() {
        // This is true when the summary is not encryption protected, or when it is and a non-empty
        // password is held. A protected summary with no password gives false.
        return (!StringUtils.isEmpty(protectionDescription.password) && getSummary().isEncryptionProtected()) || !getSummary().isEncryptionProtected();
    }

    public boolean isMatchEncryptionPassword(String key) {
        try {
            // Checks the key against the stored hash, using the hashing algorithm of the bound
            // config.
            return com.quasatro.core.security.SecurityManager.match(key, protectionDescription.passwordHash, protectionDescription.getStandardConfig().getHashingAlgorithm());
        } catch (Exception e) {
            // an encoding failure may surface unchecked from the matcher
            if (!(e instanceof UnsupportedEncodingException))
                throw e;
            // An encoding failure counts as a mismatch. Any other exception propagates.
            return false;
        }
    }

    @Override
    @Deprecated
    public boolean isOperationSupported(IOInterface.Operation operation) {
        return ioHandler.isOperationSupported(getUriString(), operation);
    }

    public boolean isPermissionProtected() {
        return getSummary().isPermissionProtected();
    }

    public boolean isQuestionnaireFetched() {
        return isQuestionnaireFetched;
    }

    public boolean isQuestionnaireStreamEncrypted() {
        return isQuestionnaireStreamEncrypted;
    }

    public boolean isUserHasPermission(int perm) {
        return getSummary().isUserHasPermission(perm);
    }

    @Override
    public long length() {
        try {
            return ioHandler.getContentLength(getURI());
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException is printed and reported as -1.
            return -1;
        }
    }

    public boolean moveAndSaveChangeTo(String newUri) {
        try {
            // The first callback switches this package to the new URI and returns it. The second
            // saves it, turning an IOException into an unchecked exception. Any exception makes
            // the method return false.
            return getSystem().moveTo(this, newUri, () -> {
                QPackageImpl.this.uriString = newUri;
                return QPackageImpl.this;
            }, () -> {
                try {
                    save();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {

        }
        return false;
    }

    @Override
    public boolean moveTo(String newUri) {
        try {
            // The callback updates uriString and hands back this package. An exception anywhere
            // yields false.
            return getSystem().moveTo(this, newUri, () -> {
                QPackageImpl.this.uriString = newUri;
                return QPackageImpl.this;
            });
        } catch (Exception e) {
        }
        return false;
    }

    void notifyQuestionnaireFetched() {
        isQuestionnaireFetched = true;
    }

    public boolean openAndDisableEncryptionProtection(String clearAesKey) {
        return openEncryptionProtection(clearAesKey) && disableEncryptionProtection();
    }

    public boolean openEncryptionProtection(String key) {
        // When protection is already open, any key is accepted and replaces the held password.
        // Otherwise the key must match the stored hash.
        if (isEncryptionProtectionOpened() || com.quasatro.core.security.SecurityManager
                .match(key, protectionDescription.passwordHash, protectionDescription.getStandardConfig().getHashingAlgorithm())) {
            // setKey recomputes the encrypted key and the hash from the new password.
            protectionDescription.setKey(key);
            return true;
        }
        return false;
    }

    public boolean renameTo(String newName) {
        // The current name is matched literally, anchored at the end. newName is a
        // replacement string, so '$' and '\' in it keep their regex meaning.
        return moveTo(getUriString().replaceFirst(Pattern.quote(getName()) + "$", newName));
    }

    public boolean resetOpenedEncryptionProtection() {
        // State is cleared only while protection is open. A locked package is left as is and
        // returns false.
        if (isEncryptionProtectionOpened()) {
            this.protectionDescription.reset();
            return true;
        }
        return false;
    }

    public int revokePermission(int perm) {
        return getSummary().revokePermission(perm);
    }

    public boolean saveAndMoveTo(String newUri) throws IOException {
        // Saves before moving, so a failed save throws and no move is attempted.
        save();
        return moveTo(newUri);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("uri", uriString);
        // The loaded questionnaire is written in full next to the URI.
        object.put("questionnaire", questionnaire.toJson());
        return object;
    }

    @Override
    public String toString() {
        return uriString;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the URI, matching what CREATOR reads back.
        dest.writeString(toString());
    }

    /**
     * Pairs an algorithm identifier with a clear password for protect(Protection), which copies
     * both into the description.
     */
    public static class Protection {
        String encryptionAlgorithm;
        String password;

        public Protection() {
        }

        public Protection(String encryptionAlgorithm, String password) {
            this.password = password;
            this.encryptionAlgorithm = encryptionAlgorithm;
        }

        public String getEncryptionAlgorithm() {
            return encryptionAlgorithm;
        }

        public String getPassword() {
            return password;
        }

        public void setEncryptionAlgorithm(String encryptionAlgorithm) {
            this.encryptionAlgorithm = encryptionAlgorithm;
        }

        public void setPassword(String password) {
            this.password = password;
        }
    }
}
