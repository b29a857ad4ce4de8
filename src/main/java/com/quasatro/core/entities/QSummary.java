/*
 * Describes a package and derives a content signature from it: title, authors, subject, level,
 * media uris, the features it needs and a play Config. Copies and text forms go through asSummary,
 * which copies the fields and gives the new summary its own Config copy. toString feeds both
 * writeToParcel and toJson, and CREATOR reads that text back through from. Contributors are
 * matched by author id and features by reference, and the put methods replace matching entries.
 * The nested Config keeps play settings and a password scheme: a hashed owner password guards
 * permission flags, and the encrypted user password is read back through the owner password or a
 * protection description.
 */
package com.quasatro.core.entities;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.interfaces.Describable;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.JSONable;
import com.quasatro.core.interfaces.SignatureHolder;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.QuestionnaireUtils;
import com.quasatro.core.utils.ToolKits;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.util2.StringUtils;

/**
 * What a package says about itself (the "qcmsum" entry): id, title, author and contributors,
 * subject, level, media, extras, the features it needs and its configuration.
 */
public class QSummary extends Entity implements EditableIconItem, Describable, SignatureHolder, JSONable, android.os.Parcelable {
    /**
     * A parcel carries only the JSON text written by writeToParcel, so whatever that JSON leaves
     * out is lost across a parcel.
     */
    public static final android.os.Parcelable.Creator<QSummary> CREATOR = new android.os.Parcelable.Creator<QSummary>() {
        @Override
        public QSummary createFromParcel(android.os.Parcel source) {
            // Parsing goes through QuestionnaireUtils.JSONReader, the same path as from(String).
            return from(source.readString());
        }

        @Override
        public QSummary[] newArray(int size) {
            return new QSummary[size];
        }
    };

    String title;
    String description;
    List<String> keyWords;
    Author author;
    List<Author> contributors;
    Subject subject;
    KnowledgeLevel knowledgeLevel;
    QPackage.UriMap uriMap;
    Config config;
    List<Feature> usedFeatures;
    String signature;
    String lastSyncSignature;

    public QSummary() {
        // config starts non-null; getConfig only creates one again after a null was set.
        super();
        this.config = new Config();
    }

    public QSummary(String title) {
        this(title, null);
    }

    public QSummary(String title, Config config) {
        this();
        this.title = title;
        // A null config gets a default Config.
        this.config = config != null ? config : new Config();
    }

    public QSummary(String id, String title, String createdAt, String updatedAt, Config config) {
        this(title, config);
        // These overwrite the id and the current dates stamped by the Entity constructor.
        this.id = id;
        this.createdAt = createdAt;
        this.updatedAt = updatedAt;
    }

    public QSummary(QSummary source) {
        // super() rather than this() is called, so with a null source the summary keeps the
        // current dates and a null config until getConfig creates one.
        super();
        fillFrom(source);
    }

    public QSummary(QSummary source, Config config) {
        this(source);
        if (config != null)
            this.config = config;
    }

    /**
     * Takes every summary field of the source; the lists and maps are copied, the items shared.
     */
    public void fillFrom(QSummary source) {
        if (source == null)
            return;
        this.id = source.id;
        this.createdAt = source.createdAt;
        this.updatedAt = source.updatedAt;
        // The bundle and the lists get new containers, but their items are shared with the source.
        this.extras = source.extras != null ? new com.quasatro.core.utils.Bundle(source.extras) : null;
        this.title = source.title;
        this.description = source.description;
        this.keyWords = source.keyWords != null ? new ArrayList<>(source.keyWords) : null;
        this.author = source.author;
        this.contributors = source.contributors != null ? new ArrayList<>(source.contributors) : null;
        this.subject = source.subject;
        this.knowledgeLevel = source.knowledgeLevel;
        this.uriMap = source.uriMap != null ? new QPackage.UriMap(source.uriMap) : null;
        // The Config object itself is shared with the source, so changing one changes both;
        // asSummary and copy give their results their own Config.
        this.config = source.config != null ? source.config : new Config();
        this.usedFeatures = source.usedFeatures != null ? new ArrayList<>(source.usedFeatures) : null;
        this.signature = source.signature;
        // The cached signature is carried over as it stands and is not recomputed for the new
        // object.
        this.lastSyncSignature = source.lastSyncSignature;
    }

    public static QSummary from(String json) {
        return QuestionnaireUtils.JSONReader.summaryFromJSONObject(json);
    }

    public QSummary copy() {
        // After the generic copy, config is set again from Config.copy of this summary's config,
        // so the transient passwords and granted permission held here come along.
        QSummary copy = ToolKits.copy(asSummary(), QSummary.class);
        if (copy != null && config != null)
            copy.config = config.copy();
        return copy;
    }

    QSummary asSummary() {
        QSummary summary = new QSummary(this);
        // The new summary shares authors, subject and level but holds its own Config copy, so
        // callers can clear fields on it without touching this summary.
        summary.config = config != null ? config.copy() : null;
        return summary;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getKeyWords() {
        if (keyWords == null)
            keyWords = new ArrayList<>();
        return keyWords;
    }

    public void setKeyWords(List<String> keyWords) {
        this.keyWords = keyWords;
    }

    public Author getAuthor() {
        return author;
    }

    public void setAuthor(Author author) {
        setAuthor(author, false);
    }

    /**
     * @param keepAsContributor when true, the former author (if another one) is kept among the
     *                          contributors.
     */
    public void setAuthor(Author author, boolean keepAsContributor) {
        // The former author moves to the contributors only when both authors are non-null and
        // their ids differ. For example, replacing author A with B puts A at the end of the
        // contributors.
        if (keepAsContributor && this.author != null && author != null && !Objects.equals(this.author.id, author.id))
            putContributor(this.author);
        this.author = author;
    }

    /**
     * The author first, then the contributors.
     */
    public List<Author> getAuthors() {
        List<Author> authors = new ArrayList<>();
        if (author != null)
            authors.add(author);
        // null contributors are skipped, and so is any contributor that Author.equals matches with
        // one already listed.
        if (contributors != null)
            for (Author contributor : contributors)
                if (contributor != null && !authors.contains(contributor))
                    authors.add(contributor);
        return authors;
    }

    public List<Author> getContributors() {
        if (contributors == null)
            contributors = new ArrayList<>();
        return contributors;
    }

    public int getContributorCount() {
        return contributors != null ? contributors.size() : 0;
    }

    public Author getContributorById(String id) {
        if (contributors != null)
            for (Author contributor : contributors)
                if (contributor != null && Objects.equals(contributor.id, id))
                    return contributor;
        return null;
    }

    public boolean isContributor(Author user) {
        return user != null && getContributorById(user.id) != null;
    }

    /**
     * Adds the author as last contributor; a contributor with the same id is moved to the end.
     */
    public void putContributor(Author contributor) {
        if (contributor == null)
            return;
        // Matched by id, so a contributor with a null id replaces the first contributor whose id
        // is also null.
        Author known = getContributorById(contributor.id);
        if (known != null)
            getContributors().remove(known);
        getContributors().add(contributor);
    }

    public void putContributors(List<Author> authors) {
        if (authors != null)
            for (Author author : authors)
                putContributor(author);
    }

    public boolean updateContributorInformation(Author contributor) {
        if (contributor == null)
            return false;
        boolean updated = false;
        // The author is replaced when the ids match; this does not stop the contributor scan
        // below.
        if (author != null && Objects.equals(author.id, contributor.id)) {
            author = contributor;
            updated = true;
        }
        // getContributors creates the list if absent.
        List<Author> list = getContributors();
        // Every contributor with that id is replaced, not just the first.
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) != null && Objects.equals(list.get(i).id, contributor.id)) {
                list.set(i, contributor);
                updated = true;
            }
        }
        // true when the author or at least one contributor was replaced.
        return updated;
    }

    public ContributionSummary getContributionSummary() {
        return new ContributionSummary(this);
    }

    public Subject getSubject() {
        return subject;
    }

    public boolean hasSubject() {
        return subject != null;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public KnowledgeLevel getLevel() {
        return knowledgeLevel;
    }

    public KnowledgeLevel getKnowledgeLevel() {
        return knowledgeLevel;
    }

    public KnowledgeLevel getRecommendedLevel() {
        return knowledgeLevel;
    }

    public void setKnowledgeLevel(KnowledgeLevel knowledgeLevel) {
        this.knowledgeLevel = knowledgeLevel;
    }

    public QPackage.UriMap getUriMap() {
        // Created lazily, so the setters below never meet a null map, while getIconUri and
        // getSoundUri only read it.
        if (uriMap == null)
            uriMap = new QPackage.UriMap();
        return uriMap;
    }

    public void setUriMap(QPackage.UriMap uriMap) {
        this.uriMap = uriMap;
    }

    @Override
    public String getIconUri() {
        return uriMap != null ? uriMap.getImageUri() : null;
    }

    @Override
    public void setIconUri(String iconUri) {
        // Setting an icon creates the uri map if needed.
        getUriMap().setImageUri(iconUri);
    }

    public String getSoundUri() {
        return uriMap != null ? uriMap.getSoundUri() : null;
    }

    public void setSoundUri(String soundUri) {
        getUriMap().setSoundUri(soundUri);
    }

    public Config getConfig() {
        if (config == null)
            config = new Config();
        return config;
    }

    public void setConfig(Config config) {
        this.config = config;
    }

    public int getIntExtra(String key, int def) {
        // getExtras creates the extras bundle if absent, even when only reading.
        return getExtras().getInt(key, def);
    }

    public int getIntExtra(String key) {
        return getIntExtra(key, 0);
    }

    public void setUpdatedAtTimestamp(long timeStamp) {
        setUpdatedAtTimeStamp(timeStamp);
    }

    @Override
    public void notifyUpdated() {
        super.notifyUpdated();
    }

    // --- features

    public List<Feature> getUsedFeatures() {
        if (usedFeatures == null)
            usedFeatures = new ArrayList<>();
        return usedFeatures;
    }

    /**
     * Registers a feature; a feature with the same reference replaces the former one.
     */
    public void useFeature(Feature feature) {
        if (feature == null)
            return;
        List<Feature> features = getUsedFeatures();
        for (int i = 0; i < features.size(); i++) {
            // The reference includes version and required flag, so "ns:a:1:1" and "ns:a:2:1" are
            // different features and both are kept.
            if (Objects.equals(features.get(i).getReference(), feature.getReference())) {
                features.set(i, feature);
                return;
            }
        }
        features.add(feature);
    }

    public void useFeatures(List<Feature> features) {
        if (features != null)
            for (Feature feature : features)
                useFeature(feature);
    }

    public void useFeatures(Feature... features) {
        useFeatures(Arrays.asList(features));
    }

    public boolean isFeatureUsed(String reference) {
        // Matches either the full reference or the bare name, so isFeatureUsed("a") is true for a
        // feature "ns:a:2:1".
        for (Feature feature : getUsedFeatures())
            if (Objects.equals(feature.getReference(), reference) || Objects.equals(feature.getName(), reference))
                return true;
        return false;
    }

    public void ignoreFeatures(java.util.Collection<String> references) {
        if (references != null)
            ignoreFeatures(references.toArray(new String[0]));
    }

    public void ignoreFeatures(String... references) {
        if (usedFeatures == null || references == null)
            return;
        List<String> refs = Arrays.asList(references);
        // Uses the same matching as isFeatureUsed: by reference or by name.
        usedFeatures.removeIf(feature -> refs.contains(feature.getReference()) || refs.contains(feature.getName()));
    }

    // --- protection, delegated to the config

    public boolean isEncryptionProtected() {
        return getConfig().isEncryptionProtected();
    }

    public boolean isRandomEnable() {
        return getConfig().isRandomEnable();
    }

    public boolean isPermissionProtected() {
        return getConfig().isPermissionProtected();
    }

    public boolean isUserHasPermission(int permission) {
        return getConfig().isUserHasPermission(permission);
    }

    public boolean requestPermission(String password, int permission) {
        return getConfig().requestPermission(password, permission);
    }

    public int revokePermission(int permission) {
        return getConfig().revokePermission(permission);
    }

    // --- signatures

    /**
     * A hash of the summary content, dates and signatures left out.
     */
    public String computeSignature() {
        // Works on an asSummary copy, so the fields cleared below stay set on this summary.
        QSummary copy = asSummary();
        // Dates and signatures are left out of the hash, so notifyUpdated or a new sync signature
        // does not change it.
        copy.createdAt = copy.updatedAt = null;
        copy.signature = copy.lastSyncSignature = null;
        return ToolKits.hash(ToolKits.toJson(copy));
    }

    public String getLastComputedSignature() {
        // Computed once and cached, so later calls return the same hash whatever changes
        // afterwards.
        if (signature == null)
            signature = computeSignature();
        return signature;
    }

    @Override
    public String getSignature() {
        return getLastComputedSignature();
    }

    public String getLastSyncSignature() {
        return lastSyncSignature;
    }

    public void setLastSyncSignature(String lastSyncSignature) {
        this.lastSyncSignature = lastSyncSignature;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Parses the text from toString, so it holds the same fields as the parcel form.
        return new JSONObject(toString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(toString());
    }

    @Override
    public String toString() {
        // Serializes an asSummary copy, whose Config is a standalone copy that holds values read
        // from any protection description.
        return ToolKits.toJson(asSummary());
    }

    /**
     * A feature a package needs from the player, as "namespace:name:version:required".
     */
    public static class Feature implements java.io.Serializable {
        String namespace;
        String name;
        /**
         * These defaults stay when a reference has no third or fourth part.
         */
        int version = 1;
        boolean required = true;
        String description;

        public Feature() {
        }

        public Feature(String namespace, String name, int version, boolean required, String description) {
            this.namespace = namespace;
            this.name = name;
            this.version = version;
            this.required = required;
            this.description = description;
        }

        public static Feature create(String reference, String description) {
            // Traces: "media:video:2:0" gives namespace media, name video, version 2 and not
            // required. "video" gives no namespace, name video, version 1 and required. reference
            // must not be null.
            String[] parts = reference.split(":");
            Feature feature = new Feature();
            feature.description = description;
            // Any reference of two or more parts has its first part read as the namespace. So
            // "video:1:1", as written by getReference for a feature without a namespace, reads
            // back as namespace "video" with name "1".
            feature.namespace = parts.length > 1 ? parts[0] : null;
            feature.name = parts.length > 1 ? parts[1] : parts[0];
            // The version text goes to ToolKits.parseInt with 1 as its second argument.
            if (parts.length > 2)
                feature.version = ToolKits.parseInt(parts[2], 1);
            // Only "0" or "false" in any case turns required off; any other text, such as "no",
            // leaves it true.
            if (parts.length > 3)
                feature.required = !"0".equals(parts[3]) && !"false".equalsIgnoreCase(parts[3]);
            return feature;
        }

        public static Feature create(String reference, String description, int version, boolean required) {
            Feature feature = create(reference, description);
            feature.version = version;
            feature.required = required;
            return feature;
        }

        public String getReference() {
            // Writes the required flag as 1 or 0: a feature with namespace media, name video,
            // version 2, not required gives "media:video:2:0".
            return (namespace != null ? namespace + ":" : "") + name + ":" + version + ":" + (required ? 1 : 0);
        }

        public String getNamespace() {
            return namespace;
        }

        public String getGroup() {
            return namespace;
        }

        public String getName() {
            return name;
        }

        public int getVersion() {
            return version;
        }

        public boolean isRequired() {
            return required;
        }

        public String getDescription() {
            return description;
        }

        @Override
        public boolean equals(Object o) {
            // Compared by reference only, so two features differing only in description are equal.
            return o instanceof Feature && Objects.equals(getReference(), ((Feature) o).getReference());
        }

        @Override
        public int hashCode() {
            return getReference().hashCode();
        }

        @Override
        public String toString() {
            return getReference();
        }
    }

    /**
     * Who wrote what: the author and the contributors with their count.
     */
    public static class ContributionSummary {
        final Author author;
        final List<Author> contributors;

        ContributionSummary(QSummary summary) {
            this.author = summary.getAuthor();
            // The list is copied when the summary is built, so later changes to the summary do not
            // show here; the authors are shared.
            this.contributors = new ArrayList<>(summary.getContributors());
        }

        public Author getAuthor() {
            return author;
        }

        public List<Author> getContributors() {
            // Read-only view over the copied list.
            return Collections.unmodifiableList(contributors);
        }

        public int getContributorCount() {
            return contributors.size();
        }

        public boolean isEmpty() {
            return author == null && contributors.isEmpty();
        }

        public int getContributionCount() {
            // The author counts as one, plus each contributor entry. An author also listed as a
            // contributor is counted twice.
            return contributors.size() + (author != null ? 1 : 0);
        }

        public int getAuthorContributionCount(Author author) {
            int count = 0;
            if (author == null)
                return 0;
            // Counted by id, across the author and each contributor entry.
            if (this.author != null && Objects.equals(this.author.id, author.id))
                count++;
            for (Author contributor : contributors)
                if (contributor != null && Objects.equals(contributor.id, author.id))
                    count++;
            return count;
        }
    }

    /**
     * Play and protection settings of a package.
     * <p>
     * Protection: the owner password guards the permissions (its hash is kept); users hold the
     * permission flags set up by the owner, the owner holds them all once he requested them. The
     * questionnaire may be encrypted with the user password: the hash of that password is kept,
     * and the password itself, encrypted with the owner password, as encryptedKey.
     * A Config built on a {@link QPackageImpl.ProtectionDescription} reads the encryption data
     * from it.
     */
    public static class Config implements java.io.Serializable, Cloneable {
        /**
         * The default value of the users' flags and the mask the owner gets; all checks below test
         * it bit by bit.
         */
        public static final int PERMISSION_ALL = 63;
        public static final int SHOW_CORRECTION_NEVER = 0;

        String language;
        long duration;
        int totalQuestionCount;
        int maxQuestionCountPerSession = -1;
        boolean randomEnable;
        boolean smartChoiceEnable;
        boolean autoCorrectionEnable;
        int showCorrectionMode = 1;
        String playMode;
        /**
         * Stamped at construction with the running build tools version.
         */
        float buildToolsVersion = Quasatro.BUILD_TOOLS_VERSION;
        int codeVersion;
        RatingPolicyDefinition ratingPolicyDefinition;

        String encryptionAlgorithm;
        String encryptedKey;
        String userPasswordHash;
        String hashingAlgorithm = SecurityManager.DEFAULT_HASHING_ALGORITHM;
        String ownerAccount;
        String ownerPasswordHash;
        int permission = PERMISSION_ALL;

        /**
         * Transient, so Java serialization drops passwords and granted permissions, and a
         * deserialized config must request them again.
         */
        transient String userPassword;
        transient String ownerPassword;
        transient int grantedPermission;
        transient QPackageImpl.ProtectionDescription protectionDescription;
        /**
         * While set, getUserPassword skips the protection description, so a call that comes back
         * into it during getPassword moves on to the encrypted key instead of recursing.
         */
        transient boolean resolvingPassword;

        public Config() {
        }

        public Config(boolean randomEnable) {
            this.randomEnable = randomEnable;
        }

        /**
         * protectionDescription must not be null.
         */
        public Config(QPackageImpl.ProtectionDescription protectionDescription) {
            Config standard = protectionDescription.getStandardConfig();
            // Plain settings come from the description's standard config first. Attaching the
            // description afterwards makes the encryption getters read from it from then on.
            if (standard != null)
                standard.copyTo(this);
            this.protectionDescription = protectionDescription;
        }

        void copyTo(Config copy) {
            copy.language = language;
            copy.duration = duration;
            copy.totalQuestionCount = totalQuestionCount;
            copy.maxQuestionCountPerSession = maxQuestionCountPerSession;
            copy.randomEnable = randomEnable;
            copy.smartChoiceEnable = smartChoiceEnable;
            copy.autoCorrectionEnable = autoCorrectionEnable;
            copy.showCorrectionMode = showCorrectionMode;
            copy.playMode = playMode;
            copy.buildToolsVersion = buildToolsVersion;
            copy.codeVersion = codeVersion;
            copy.ratingPolicyDefinition = ratingPolicyDefinition;
            // Read through the getters, so a config backed by a description writes the
            // description's values into the copy's own fields.
            copy.encryptionAlgorithm = getEncryptionAlgorithm();
            copy.encryptedKey = getEncryptedKey();
            copy.userPasswordHash = getUserPasswordHash();
            copy.hashingAlgorithm = hashingAlgorithm;
            copy.ownerAccount = ownerAccount;
            copy.ownerPasswordHash = ownerPasswordHash;
            copy.permission = permission;
            // The transient values are copied too; protectionDescription and resolvingPassword are
            // not, so the copy reads only its own fields.
            copy.userPassword = userPassword;
            copy.ownerPassword = ownerPassword;
            copy.grantedPermission = grantedPermission;
        }

        /**
         * A standalone copy: the values read through a protection description are stored in the
         * copy itself.
         */
        public Config copy() {
            Config copy = new Config();
            copyTo(copy);
            // When no user password is held yet, it is resolved now through the description or the
            // owner-password decrypt and stored in the copy.
            if (protectionDescription != null && copy.userPassword == null) {
                String password = getUserPassword();
                copy.userPassword = password;
            }
            return copy;
        }

        public String getLanguage() {
            return language;
        }

        public Config setLanguage(String language) {
            this.language = language;
            return this;
        }

        public long getDuration() {
            return duration;
        }

        public Config setDuration(long duration) {
            this.duration = duration;
            return this;
        }

        public int getTotalQuestionCount() {
            return totalQuestionCount;
        }

        public Config setTotalQuestionCount(int totalQuestionCount) {
            this.totalQuestionCount = totalQuestionCount;
            return this;
        }

        public int getMaxQuestionCountPerSession() {
            return maxQuestionCountPerSession;
        }

        public Config setMaxQuestionCountPerSession(int maxQuestionCountPerSession) {
            this.maxQuestionCountPerSession = maxQuestionCountPerSession;
            return this;
        }

        public boolean isRandomEnable() {
            return randomEnable;
        }

        public Config setRandomEnable(boolean randomEnable) {
            this.randomEnable = randomEnable;
            return this;
        }

        public boolean isSmartChoiceEnable() {
            return smartChoiceEnable;
        }

        public Config setSmartChoiceEnable(boolean smartChoiceEnable) {
            this.smartChoiceEnable = smartChoiceEnable;
            return this;
        }

        public boolean isAutoCorrectionEnable() {
            return autoCorrectionEnable;
        }

        public Config setAutoCorrectionEnable(boolean autoCorrectionEnable) {
            this.autoCorrectionEnable = autoCorrectionEnable;
            return this;
        }

        public int getShowCorrectionMode() {
            return showCorrectionMode;
        }

        public Config setShowCorrectionMode(int showCorrectionMode) {
            this.showCorrectionMode = showCorrectionMode;
            return this;
        }

        public String getPlayMode() {
            return playMode;
        }

        public Config setPlayMode(String playMode) {
            this.playMode = playMode;
            return this;
        }

        public float getBuildToolsVersion() {
            return buildToolsVersion;
        }

        public Config setBuildToolsVersion(float buildToolsVersion) {
            this.buildToolsVersion = buildToolsVersion;
            return this;
        }

        public int getCodeVersion() {
            return codeVersion;
        }

        public Config setCodeVersion(int codeVersion) {
            this.codeVersion = codeVersion;
            return this;
        }

        public RatingPolicyDefinition getRatingPolicyDefinition() {
            return ratingPolicyDefinition;
        }

        public Config setRatingPolicyDefinition(RatingPolicyDefinition ratingPolicyDefinition) {
            this.ratingPolicyDefinition = ratingPolicyDefinition;
            return this;
        }

        // --- encryption

        public String getEncryptionAlgorithm() {
            // The description, when present, takes over from the stored field; the same holds for
            // the two getters below.
            return protectionDescription != null ? protectionDescription.getEncryptionAlgorithm() : encryptionAlgorithm;
        }

        public String getEncryptedKey() {
            return protectionDescription != null ? protectionDescription.getEncryptedKey() : encryptedKey;
        }

        public String getUserPasswordHash() {
            return protectionDescription != null ? protectionDescription.getPasswordHash() : userPasswordHash;
        }

        public String getHashingAlgorithm() {
            // A null algorithm falls back to the default.
            return hashingAlgorithm != null ? hashingAlgorithm : SecurityManager.DEFAULT_HASHING_ALGORITHM;
        }

        public boolean isEncryptionProtected() {
            // Needs both an algorithm and a user password hash, either one read through a
            // description when present.
            return !StringUtils.isEmpty(getEncryptionAlgorithm()) && !StringUtils.isEmpty(getUserPasswordHash());
        }

        /**
         * The user password held, else the one opened on the protection description, else the
         * encrypted key decrypted with the owner password (once the owner requested permission).
         */
        public String getUserPassword() {
            if (userPassword != null)
                return userPassword;
            // The description is asked only when no password is held and no resolution is under
            // way.
            if (protectionDescription != null && !resolvingPassword) {
                resolvingPassword = true;
                try {
                    String password = protectionDescription.getPassword();
                    if (password != null)
                        return password;
                } finally {
                    // finally clears the flag even when getPassword throws.
                    resolvingPassword = false;
                }
            }
            String key = getEncryptedKey();
            // Decryption needs the encrypted key, the owner password (set by setUpPermission or a
            // matching requestPermission) and the algorithm. A failure gives null instead of an
            // exception.
            if (!StringUtils.isEmpty(key) && !StringUtils.isEmpty(ownerPassword) && !StringUtils.isEmpty(getEncryptionAlgorithm())) {
                try {
                    // The decrypted bytes are read as UTF-8 text.
                    return new String(SecurityManager.decrypt(getEncryptionAlgorithm(), ownerPassword, key), "UTF-8");
                } catch (UnsupportedEncodingException | SecurityManager.SecurityException e) {
                    return null;
                }
            }
            return null;
        }

        public Config setUserPassword(String userPassword) {
            this.userPassword = userPassword;
            return this;
        }

        // --- permission

        public String getOwnerPassword() {
            return ownerPassword;
        }

        public String getOwnerAccount() {
            return ownerAccount;
        }

        public int getPermission() {
            return permission;
        }

        public boolean isPermissionProtected() {
            return !StringUtils.isEmpty(ownerPasswordHash);
        }

        public void setUpPermission(String ownerPassword, int permission) throws UnsupportedEncodingException {
            setUpPermission(null, ownerPassword, getHashingAlgorithm(), permission);
        }

        public void setUpPermission(String account, String ownerPassword, int permission) throws UnsupportedEncodingException {
            setUpPermission(account, ownerPassword, getHashingAlgorithm(), permission);
        }

        /**
         * Guards the permissions with the owner password: users keep only the given permission
         * flags, the owner (who sets it up) holds them all. An empty password removes the guard.
         */
        public void setUpPermission(String account, String ownerPassword, String hashingAlgorithm, int permission) throws UnsupportedEncodingException {
            // Once guarded, only a config holding every permission, through the users' flags or
            // through requestPermission, may change the setup.
            if (isPermissionProtected() && !isUserHasPermission(PERMISSION_ALL))
                throw new SecurityManager.SecurityException("Sorry, you doesn't have permission to change the permission setup, request it first with the owner password.");
            // A null algorithm keeps the current one.
            if (hashingAlgorithm != null)
                this.hashingAlgorithm = hashingAlgorithm;
            // The account is set before the empty-password check, so removing the guard also sets
            // it.
            this.ownerAccount = account;
            // Removing the guard resets the users' flags to PERMISSION_ALL and leaves
            // grantedPermission unchanged.
            if (StringUtils.isEmpty(ownerPassword)) {
                this.ownerPassword = null;
                this.ownerPasswordHash = null;
                this.permission = PERMISSION_ALL;
                return;
            }
            byte[] hash = SecurityManager.hash(getHashingAlgorithm(), ownerPassword);
            // The hash bytes are kept as a UTF-8 string in ownerPasswordHash, and
            // requestPermission and disablePermission match passwords against it.
            this.ownerPasswordHash = new String(hash, "UTF-8");
            this.ownerPassword = ownerPassword;
            this.permission = permission;
            // Whoever sets the guard up holds every permission in this config from then on,
            // without requesting it.
            this.grantedPermission = PERMISSION_ALL;
        }

        public boolean isUserHasPermission(int permission) {
            // Every requested bit must be held. For example, users holding 1|2 pass a check for 3
            // but fail one for 4, unless 4 was granted.
            return !isPermissionProtected() || (this.permission & permission) == permission
                    || (grantedPermission & permission) == permission;
        }

        /**
         * Grants the permission when the package is not guarded, when users already hold it, or
         * when the password is the owner password (then every permission is granted).
         */
        public boolean requestPermission(String password, int permission) {
            if (!isPermissionProtected()) {
                // Without a guard, any request is granted and recorded.
                grantedPermission |= permission;
                return true;
            }
            if (!StringUtils.isEmpty(password) && SecurityManager.match(password, ownerPasswordHash, getHashingAlgorithm())) {
                // Keeping the owner password opens the decrypt path in getUserPassword.
                ownerPassword = password;
                grantedPermission = PERMISSION_ALL;
                return true;
            }
            // A wrong or empty password grants nothing; the result only says whether the
            // permission is already held.
            return (this.permission & permission) == permission || (grantedPermission & permission) == permission;
        }

        public int revokePermission(int permission) {
            // Clears bits from the granted mask only, so flags users already hold in permission
            // still pass isUserHasPermission. For example, granted 7 and revoke 4 leaves 3.
            grantedPermission &= ~permission;
            return grantedPermission;
        }

        /**
         * Removes the guard when the given password is the owner password.
         */
        public boolean disablePermission(String ownerPassword) {
            if (!isPermissionProtected())
                return true;
            if (!SecurityManager.match(ownerPassword, ownerPasswordHash, getHashingAlgorithm()))
                return false;
            // The transient ownerPassword and grantedPermission are left as they are.
            this.ownerPasswordHash = null;
            this.ownerAccount = null;
            this.permission = PERMISSION_ALL;
            return true;
        }

        @Override
        public String toString() {
            // Goes through copy, so the text holds values read from a protection description.
            return ToolKits.toJson(copy());
        }
    }
}
