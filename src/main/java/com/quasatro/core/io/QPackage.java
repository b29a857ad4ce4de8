/*
 * Models a quiz package stored at one URI, made of a summary, a questionnaire and a resource
 * section, with each part reached through an IOHandler. Section keeps, per entry type, a list of
 * paths inside the package, and turns each path into an Entry whose URI uses the package URI plus
 * a fragment, so reads, writes, moves and deletes go through the handler. Resource is a read-only
 * section that fills itself from the media URIs named by the summary and the questionnaire's Qcms.
 * Builder assembles a package from callables that are run each time a part is requested. Also
 * holds the package exception types and UriMap.
 */
package com.quasatro.core.io;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import app.util2.StringUtils;

/**
 * <p>
 * A QPackage is used as top-level container that includes QSummary,
 * Questionnaire and Resource section, located at {@link QFile#getUriString()}.
 * </p>
 */
public interface QPackage extends QFile {
    public Questionnaire getQuestionnaire();

    public Resource getResource();

    public QSummary getSummary();

    /**
     * Named part of a package whose URI is the package URI plus "#name/", holding entry paths
     * grouped by entry type.
     */
    public abstract class Section implements QFile {
        /**
         * Maps an entry type such as "images" to its paths, in the order they were first added and
         * without duplicates; the map itself does not keep the types in insertion order.
         */
        HashMap<String, List<String>> content = new HashMap<String, List<String>>();
        String uri;
        IOHandler ioHandler;
        QPackage qPackage;
        String name;

        /**
         * Adds one path under the given entry type and ignores an empty path; the list for the
         * type is created on first use.
         */
        protected Section append(String name, String path) {
            if (StringUtils.isEmpty(path))
                return this;
            if (getUris(name) == null) {
                List<String> list = new ArrayList<String>();
                content.put(name, list);
            }
            internalAppend(name, path);
            return this;
        }

        /**
         * For a container at "file:/d/p.qpk" and name "res", the section URI becomes
         * "file:/d/p.qpk#res/".
         */
        Section(QPackage container, String name, IOHandler ioHandler) {
            this.name = name;
            uri = container.getUriString() + "#" + name + "/";
            this.ioHandler = ioHandler;
            this.qPackage = container;
        }

        /**
         * Adds every non-empty path of the collection under the given type. The list for the type
         * is created before the paths are checked, so a collection holding only empty strings
         * still leaves an empty list under that type.
         */
        protected Section append(String name, Collection<String> uris) {
            if (uris == null || uris.isEmpty()) {
                return this;
            }

            if (getUris(name) == null) {
                List<String> list = new ArrayList<String>();
                content.put(name, list);
            }

            for (String path : uris) {
                if (!StringUtils.isEmpty(path)) {
                    internalAppend(name, path);
                }
            }
            return this;
        }

        /**
         * Copies the fields by reference, so the copy and the source use the same content map and
         * each sees what the other appends.
         */
        private Section(Section section) {
            uri = section.uri;
            content = section.content;
            ioHandler = section.ioHandler;
            qPackage = section.qPackage;
            name = section.name;
        }

        /**
         * Normalises a path before storing it: a path without a URI scheme that does not already
         * start with the section name gets it as a prefix. For section "res", "images/a.png"
         * becomes "res/images/a.png", "/a.png" becomes "res/a.png", and "res/images/a.png" is
         * kept. A path with a scheme is stored unchanged.
         */
        private void internalAppend(String name, String path) {
            URI uri = QFileUtils.createURI(path);
            // Relative paths are prefixed with the section name
            if (uri.getScheme() == null) {
                if (!uri.getPath().startsWith(this.name + "/")) {
                    path = this.name + (path.startsWith("/") ? "" : "/") +  path;
                }
            }
            // Keeps each stored path unique within its type, so appending the same reference twice
            // has no effect.
            if (!content.get(name).contains(path))
                content.get(name).add(path);
        }

        /**
         * Compares against the stored, normalised form: after appending "images/a.png" to section
         * "res", this is true for "res/images/a.png" but false for "images/a.png". An unknown type
         * gives false.
         */
        public boolean contains(String entryType, String path) {
            List<String> uris = getUris(entryType);
            return uris != null && uris.contains(path);
        }

        /**
         * Checks the permission against the owning package first. The in-memory entries are
         * cleared before the handler call, so they are gone even when the handler reports false.
         */
        @Override
        public boolean delete() {
            com.quasatro.core.security.SecurityManager.checkPermission(qPackage, 48);
            content.clear();
            return ioHandler.delete(uri);
        }

        @Override
        public boolean exists() {
            return ioHandler.exists(uri);
        }

        /**
         * Builds a new Entry for every stored path of every type. Types are visited in map order,
         * while paths within a type keep their insertion order.
         */
        public List<Entry> getAllEntries() {
            List<Entry> entries = new ArrayList<Entry>();
            Set<Map.Entry<String, List<String>>> set = content.entrySet();
            for (Map.Entry<String, List<String>> entry : set) {
                List<String> uris = entry.getValue();
                if (uris != null && !uris.isEmpty()) {
                    for (String uri : uris) {
                        entries.add(new Entry(uri));
                    }
                }// end if
            }// end for
            return entries;
        }

        /**
         * Same flattening as getAllEntries but returns the raw stored paths without building
         * entries.
         */
        List<String> getAllUris() {
            List<String> all = new ArrayList<String>();
            for (Map.Entry<String, List<String>> entry : content.entrySet()) {
                all.addAll(entry.getValue());
            }
            return all;
        }

        public QPackage getContainer() {
            return qPackage;
        }

        /**
         * Parses the container's URI string on every call; Entry relies on this to build and
         * classify its URIs.
         */
        public URI getContainerURI() {
            return QFileUtils.createURI(getContainer().getUriString());
        }

        public String getContainerUriString() {
            return getContainerURI().toString();
        }

        /**
         * Returns an empty list rather than null when the type has no paths.
         */
        public List<Entry> getEntries(String type) {
            List<Entry> entries = new ArrayList<Entry>();
            List<String> uris = content.get(type);
            if (uris != null) {
                for (String uri : uris) {
                    entries.add(new Entry(uri));
                }
            }
            return entries;
        }

        /**
         * Wraps any non-empty string in an Entry without checking whether the section lists it; an
         * empty or null string gives null.
         */
        public Entry getEntry(String uri) {
            if (StringUtils.isEmpty(uri))
                return null;
            return new Entry(uri);
        }

        public IOInterface getIoInterface() {
            return ioHandler.getIoInterface();
        }

        public String getName() {
            return name;
        }

        @Override
        public QSystem getSystem() {
            return qPackage.getSystem();
        }

        public String getUriString() {
            return uri;
        }

        List<String> getUris(String entryName) {
            return content.get(entryName);
        }

        /**
         * True only when no type key exists. A type key holding an empty list still counts as
         * content.
         */
        public boolean isEmpty() {
            return content.isEmpty();
        }

        @Override
        public boolean moveTo(String dest) {
            return ioHandler.moveTo(getUriString(), dest);
        }

        /**
         * Single item of a section. A relative path is stored as the package URI with the path as
         * fragment, and such an entry is marked embedded.
         */
        public class Entry implements QFile {
            /**
             * Absolute form of the entry's location. All handler calls use it.
             */
            String uriString;
            /**
             * True when the entry lives inside the package; this decides whether reads go through
             * the handler or through a plain URL.
             */
            boolean embedded;

            /**
             * Copies both fields; the copy stays bound to the enclosing section of the entry that
             * creates it.
             */
            public Entry(Entry entry) {
                uriString = entry.uriString;
                embedded = entry.embedded;
            }

            /**
             * Encodes with the platform default charset; use the overload with a charset for a
             * fixed encoding.
             */
            public void writeString(String data)
                    throws IOException {
                writeBytes(data.getBytes());
            }

            public void writeString(String data, String charset)
                    throws IOException {
                writeBytes(data.getBytes(charset));
            }

            /**
             * With container "file:/d/p.qpk", the relative "res/images/a.png" becomes
             * "file:/d/p.qpk#res/images/a.png" and is embedded. An absolute URI is kept as given
             * and counts as embedded only if it starts with the container URI string.
             */
            Entry(String uri) {
                URI parsedUri = QFileUtils.createURI(uri);
                if (StringUtils.isEmpty(parsedUri.getScheme())) {
                    embedded = true;
                    uriString = getContainerUriString() + "#" + uri;
                } else {
                    String name = getContainerUriString();
                    embedded = uri.startsWith(name);
                    uriString = uri;
                }
                System.out.println("Res.Entry:created: uri=" + uriString
                        + ", absolutePath=" + getAbsolutePath() + ", path="
                        + getPath());
            }

            /**
             * Every write path passes through here, so the permission check on the package runs
             * before any writer is obtained.
             */
            private IOHandler.QWriter getWriter() throws QException {
                com.quasatro.core.security.SecurityManager.checkPermission(qPackage, 48);
                return ioHandler.getWriter(qPackage);
            }

            @Override
            public boolean delete() {
                com.quasatro.core.security.SecurityManager.checkPermission(qPackage, 48);
                return ioHandler.delete(uriString);
            }

            @Override
            public boolean exists() {
                return ioHandler.exists(uriString);
            }

            /**
             * For embedded entries, returns the URI fragment with the section name prefix ensured,
             * so fragment "images/a.png" in section "res" gives "res/images/a.png". For other
             * entries, returns the URI path.
             */
            public String getAbsolutePath() {
                if (embedded) {
                    String path = getURI().getFragment();
                    String name = Section.this.name;
                    if (!path.startsWith(name + "/")) {
                        path = name + (path.startsWith("/") ? "" : "/") +  path;
                    }
                    return path;
                } else {
                    return getURI().getPath();
                }
            }

            public QPackage getContainer() {
                return qPackage;
            }

            /**
             * Last path component of the URI path. For an embedded entry this is the package
             * file's own name, because the entry path sits in the fragment.
             */
            public String getName() {
                File file = new File(getURI().getPath());
                return file.getName();
            }

            /**
             * Drops the first occurrence of the section prefix from the absolute path for embedded
             * entries, so "res/images/a.png" gives "images/a.png". Non-embedded entries return the
             * absolute path.
             */
            public String getPath() {
                if (embedded) {
                    String name = Section.this.name + "/";
                    return getAbsolutePath().replaceFirst(name, "");
                } else {
                    return getAbsolutePath();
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

            /**
             * Takes the second-to-last "/"-separated segment, lower-cased.
             * "file:/d/p.qpk#res/images/a.png" splits into "file:", "d", "p.qpk#res", "images",
             * "a.png", giving "images". A URI with no "/" gives "UNKNOW".
             */
            @Override
            public String getType() {
                String[] mainParts = uriString.split("/");
                String res = "UNKNOW";

                if (mainParts != null && mainParts.length > 1) {
                    String mediaType = mainParts[mainParts.length - 2];

                    if (mediaType != null)
                        res = mediaType.toLowerCase();
                }

                return res;
            }

            public URI getURI() {
                return QFileUtils.createURI(getUriString());
            }

            public String getUriString() {
                return uriString;
            }

            @Override
            public boolean isEditable() {
                return ioHandler.isEditable(getUriString());
            }

            public boolean isEmbedded() {
                return embedded;
            }

            @Override
            public boolean isOperationSupported(IOInterface.Operation operation) {
                return ioHandler.isOperationSupported(getUriString(),
                        operation);
            }

            /**
             * Returns 0 whatever the handler knows about the entry.
             */
            @Override
            public long lastModifiedAt() {
                return 0;
            }

            /**
             * Asks the handler for the content length; -1 means it could not be read.
             * Resource.length treats -1 as an unknown total.
             */
            @Override
            public long length() {
                try {
                    return ioHandler.getContentLength(getURI());
                } catch (IOException e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            public boolean moveTo(String dest) {
                return ioHandler.moveTo(uriString, dest);
            }

            /**
             * Embedded entries can only be read through the handler, which understands the package
             * URI with its fragment. Other entries are opened directly from their URL.
             */
            public InputStream openInputStream() throws IOException {
                URI uri = getURI();
                // Embedded entries are read through the handler, others from their URL
                if (embedded) {
                    return ioHandler.openInputStream(uri);
                } else {
                    URL url = new URL(uriString);
                    return url.openStream();
                }
            }

            @Override
            public String toString() {
                return getUriString();
            }

            /**
             * @deprecated use {@link #writeStream(InputStream)} instead
             */
            @Deprecated
            public void write(InputStream in) throws IOException {
                writeStream(in);
            }

            /**
             * Obtaining the writer runs the permission check; the bytes are then written through
             * the handler to the entry's full URI.
             */
            public void writeBytes(byte[] data) throws IOException {
                URI uri = getURI();
                getWriter().writeBytes(ioHandler, data, uri);
            }

            public void writeStream(InputStream in) throws IOException {
                URI uri = getURI();
                getWriter().writeStream(ioHandler, in, uri);
            }
        }
    }

    /**
     * Read-only section named "res" whose content is derived from the references in the package
     * summary and questionnaire rather than listed on its own.
     */
    public class Resource extends Section {
        public final static String TYPE_IMAGES = "images";
        public final static String TYPE_FONTS = "fonts";
        public final static String TYPE_SOUNDS = "sounds";
        public final static String TYPE_ANIMATIONS = "animations";
        public final static String TYPE_VIDEOS = "videos";
        /**
         * The "res/…" forms match what getEntry(String) accepts, while the bare "type/" forms are
         * relative to the section and get the "res/" prefix when appended.
         */
        public static final String DIR_RES_ANIMATIONS = "res/"
                + TYPE_ANIMATIONS + "/";
        public static final String DIR_RES_FONTS = "res/" + TYPE_FONTS + "/";
        public static final String DIR_RES_IMAGES = "res/" + TYPE_IMAGES + "/";
        public static final String DIR_RES_SOUNDS = "res/" + TYPE_SOUNDS + "/";
        public static final String DIR_RES_VIDEOS = "res/" + TYPE_VIDEOS + "/";
        public static final String DIR_FONTS = TYPE_FONTS + "/";
        public static final String DIR_SOUNDS = TYPE_SOUNDS + "/";
        public static final String DIR_ANIMATIONS = TYPE_ANIMATIONS + "/";
        public static final String DIR_IMAGES = TYPE_IMAGES + "/";
        public static final String DIR_VIDEOS = TYPE_VIDEOS + "/";

        /**
         * Shares the source section's content map, as the Section copy constructor does, and keeps
         * its type.
         */
        public Resource(Resource resSection) {
            super(resSection);
            type = resSection.type;
        }

        /**
         * Accepts only paths with at least three segments whose first is "res": "res/images/a.png"
         * gives an entry, but "images/a.png" or "res/a.png" give null.
         */
        @Override
        public Entry getEntry(String uri) {
            if (StringUtils.isEmpty(uri))
                return null;
            String[] paths = uri.split("/");
            if (paths != null && paths.length >= 3) {
                if ("res".equals(paths[0]))
                    return new Entry(uri);
            }
            return null;
        }

        /**
         * Reported by getType; the copy constructor carries it over.
         */
        protected String type = "res";

        /**
         * Starts empty; the first listing call fills it from the container.
         */
        Resource(QPackage qPackage, IOHandler ioHandler) {
            super(qPackage, "res", ioHandler);
        }

        /**
         * getEntry("images", "a.png") looks up "res/images/a.png", so the path must not repeat the
         * type.
         */
        public Entry getEntry(String type, String path) {
            return getEntry("res/" + type + "/" + path);
        }

        /**
         * Fills the content lazily, only while it is empty. Returns whether a fill took place. A
         * fill that adds nothing leaves the map empty, so the next listing call scans again.
         */
        private boolean _initializeContent() {
            if (content.isEmpty()) {
                _appendAllResources(this, getContainer());
                return true;
            }
            return false;
        }

        /**
         * Summary references are added before questionnaire references, so a path named by both is
         * filed under the summary's type.
         */
        private static void _appendAllResources(Resource resSection,
                                                QPackage qPackage) {
            _appendSummaryResources(resSection, qPackage.getSummary());
            _appendQuestionnaireResources(resSection,
                    qPackage.getQuestionnaire());
        }

        /**
         * Adds the media of each Qcm under the five resource types; a package with no Qcms adds
         * nothing here.
         */
        private static void _appendQuestionnaireResources(
                Resource resSection, Questionnaire questionnaire) {
            if (questionnaire != null && questionnaire.hasQcms()) {
                for (Qcm qcm : questionnaire.getQcms()) {
                    resSection.append(TYPE_ANIMATIONS, qcm.getAnimationUris());
                    resSection.append(TYPE_IMAGES, qcm.getImageURIList());
                    resSection.append(TYPE_VIDEOS, qcm.getVideoUris());
                    resSection.append(TYPE_FONTS, qcm.getFontUris());
                    resSection.append(TYPE_SOUNDS, qcm.getSoundURIList());
                }
            }
        }

        /**
         * Collects the package icon, the summary's sound URI, each author's photo and the subject
         * and knowledge-level icons. Empty values are dropped by append.
         */
        private static void _appendSummaryResources(Resource resSection,
                                                    QSummary qSummary) {
            resSection.append(TYPE_IMAGES, qSummary.getIconUri());

            // Summary's sound uri as sound resource
            resSection.append(TYPE_SOUNDS,
                    qSummary.getUriMap().getSoundUri());

            // Resource Entries for author's avatars
            for (Author a : qSummary.getAuthors()) {
                resSection.append(TYPE_IMAGES, a.photoUri);
            }

            Subject subject = qSummary.getSubject();

            // Resource entry for subject's Icon
            if (subject != null && !StringUtils.isEmpty(subject.getIconUri())) {
                resSection.append(TYPE_IMAGES, subject.getIconUri());
            }

            KnowledgeLevel kl = qSummary.getLevel();

            // Resource entry for KnowledgeLevel's Icon
            if (kl != null && !StringUtils.isEmpty(kl.getIconUri())) {
                resSection.append(TYPE_IMAGES, kl.getIconUri());
            }
        }

        /**
         * Builds and fills a resource section at once rather than waiting for the first listing.
         * Any failure while reading the summary or questionnaire is printed and turned into a
         * QException.
         */
        public static final Resource read(QPackage qPackage, IOHandler handler)
                throws QException {
            Resource section = new Resource(qPackage, handler);
            try {
                _appendSummaryResources(section, qPackage.getSummary());
                _appendQuestionnaireResources(section,
                        qPackage.getQuestionnaire());
                return section;
            } catch (Exception e) {
                e.printStackTrace();
                throw new QException("Unexpected Error");
            }
        }

        /**
         * Each listing method below fills the content first, so callers never see an unfilled
         * section.
         */
        @Override
        public List<Section.Entry> getAllEntries() {
            _initializeContent();
            return super.getAllEntries();
        }

        @Override
        List<String> getAllUris() {
            _initializeContent();
            return super.getAllUris();
        }

        @Override
        public List<Section.Entry> getEntries(String type) {
            _initializeContent();
            return super.getEntries(type);
        }

        /**
         * Builds the entry straight from the summary's icon URI, without the "res" check of
         * getEntry, so a relative icon path is placed under the package URI as given.
         */
        public Section.Entry getIconEntry() {
            String iconUri = qPackage.getSummary().getIconUri();
            if (StringUtils.isEmpty(iconUri))
                return null;
            return new Entry(iconUri);
        }

        /**
         * Advertises read access only, and the overrides below report the section as not editable
         * with no supported operations.
         */
        @Override
        public int getSupportedOperationFlags() {
            return IOInterface.FLAG_READ;
        }

        @Override
        public QSystem getSystem() {
            return this.ioHandler.getSystem();
        }

        @Override
        public String getType() {
            return type;
        }


        /**
         * An empty map triggers a fill through getAllEntries before the answer is given, so a
         * fresh section is not reported empty just because it was never read.
         */
        @Override
        public boolean isEmpty() {
            if (!content.isEmpty())
                return false;
            return getAllEntries().isEmpty();
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean isOperationSupported(IOInterface.Operation operation) {
            return false;
        }

        /**
         * -1 marks the modification time as unknown for the whole section.
         */
        @Override
        public long lastModifiedAt() {
            return -1;
        }

        /**
         * Sums the entry lengths, but returns -1 as soon as one is unknown: lengths 10 and 20 give
         * 30, while 10, 20 and -1 give -1. No entries give 0.
         */
        @Override
        public long length() {
            long size = 0;
            List<Entry> entries = getAllEntries();
            for (Entry entry : entries) {
                long length = entry.length();
                if (length < 0)
                    return -1L;
                size += length;

            }
            return size;
        }
    }

    /**
     * Each exception below is a kind of InvalidQPackageException, built from a message or from the
     * IOException that caused it.
     */
    static public class QuestionnaireNotFoundException extends InvalidQPackageException {
        public QuestionnaireNotFoundException(String msg) {
            super(msg);
        }

        public QuestionnaireNotFoundException(IOException e) {
            super(e);
        }
    }

    public static class NoQcmDefFoundException extends InvalidQPackageException {

        public NoQcmDefFoundException(String msg) {
            super(msg);
        }

        public NoQcmDefFoundException(IOException e) {
            super(e);
        }
    }

    public static class NoKnowledgeLevelDefFoundException extends InvalidQPackageException {

        public NoKnowledgeLevelDefFoundException(String msg) {
            super(msg);
        }

        public NoKnowledgeLevelDefFoundException(IOException e) {
            super(e);
        }
    }

    public static class NoSubjectDefFoundException extends InvalidQPackageException {

        public NoSubjectDefFoundException(String msg) {
            super(msg);
        }

        public NoSubjectDefFoundException(IOException e) {
            super(e);
        }
    }

    public static class NoSummaryDefFoundException extends InvalidQPackageException {

        /**
         * <p>
         * Constructor of NoSummaryDefFoundException.
         * </p>
         */
        public NoSummaryDefFoundException(String msg) {
            super(msg);
        }

        /**
         * <p>
         * Constructor of NoSummaryDefFoundException.
         * </p>
         */
        public NoSummaryDefFoundException(IOException e) {
            super(e);
        }
    }

    static public class ResNotFoundException extends QPackage.InvalidQPackageException {
        public ResNotFoundException(String msg) {
            super(msg);
        }

        public ResNotFoundException(IOException e) {
            super(e);
        }
    }

    static public class NoResourceEntryDefFoundException extends QPackage.InvalidQPackageException {
        public NoResourceEntryDefFoundException(String msg) {
            super(msg);
        }

        public NoResourceEntryDefFoundException(IOException e) {
            super(e);
        }
    }

    static public class SummaryNoFoundException extends QPackage.InvalidQPackageException {
        public SummaryNoFoundException(String msg) {
            super(msg);
        }

        public SummaryNoFoundException(String msg, IOException cause) {
            super(msg, cause);
        }
    }

    /**
     * Common parent for the package errors, so callers can catch one type for any invalid package.
     */
    public static class InvalidQPackageException extends QException {

        /**
         * <p>
         * Constructor of {@link InvalidQPackageException}.
         * </p>
         */
        public InvalidQPackageException(String msg) {
            super(msg);
        }

        /**
         * <p>
         * Constructor of {@link InvalidQPackageException}.
         * </p>
         */
        public InvalidQPackageException(String msg, IOException cause) {
            super(msg, cause);
        }

        /**
         * <p>
         * Constructor of {@link InvalidQPackageException}.
         * </p>
         */
        public InvalidQPackageException(IOException e) {
            super(e);
        }
    }

    static public class NoQuestionnaireDefFoundException extends QPackage.InvalidQPackageException {
        /**
         * <p>
         * Constructor of {@link NoQuestionnaireDefFoundException}.
         * </p>
         */
        public NoQuestionnaireDefFoundException(String msg) {
            super(msg);
        }

        /**
         * <p>
         * Constructor of {@link NoQuestionnaireDefFoundException}.
         * </p>
         */
        public NoQuestionnaireDefFoundException(IOException e) {
            super(e);
        }
    }

    /**
     * Map of resource type to URI that keeps keys in insertion order. The typed getters and
     * setters use the same keys as the Resource type constants.
     */
    public static class UriMap extends LinkedHashMap<String, String> {

        public UriMap() {
            super();
        }

        public UriMap(UriMap map) {
            super(map);
        }

        /**
         * Storing an empty or null value removes the key and returns the value it held, so
         * setSoundUri("") clears the sound URI. The map never holds empty values through put.
         */
        @Override
        public String put(String key, String value) {
            // An empty value removes the key
            if (StringUtils.isEmpty(value)) {
                String old = get(key);
                remove(key);
                return old;
            } else
                return super.put(key, value);
        }

        public String getAnimationUri() {
            return get("animations");
        }

        public String getFontUri() {
            return get("fonts");
        }

        public String getImageUri() {
            return get("images");
        }

        public String getSoundUri() {
            return get("sounds");
        }

        public String getVideoUri() {
            return get("videos");
        }

        public void setAnimationUri(String uri) {
            put("animations", uri);
        }

        public void setFontUri(String uri) {
            put("fonts", uri);
        }

        public void setImageUri(String uri) {
            put("images", uri);
        }

        public void setSoundUri(String uri) {
            put("sounds", uri);
        }

        public void setVideoUri(String uri) {
            put("videos", uri);
        }

    }

    /**
     * Fixed, read-only description of a named section: type "section", unknown length -1 and
     * modification time 0.
     */
    public class QcmFileSection extends Section {
        QcmFileSection(QPackage container, String name,
                       IOHandler ioHandler) {
            super(container, name, ioHandler);
        }

        @Override
        public int getSupportedOperationFlags() {
            return IOInterface.FLAG_READ;
        }

        @Override
        public String getType() {
            return "section";
        }

        @Override
        public boolean isEditable() {
            return false;
        }

        @Override
        public boolean isOperationSupported(IOInterface.Operation operation) {
            return false;
        }

        @Override
        public long lastModifiedAt() {
            return 0;
        }

        @Override
        public long length() {
            return -1;
        }
    }

    /**
     * Collects the parts of a package as callables, and create() turns them into a QPackage. The
     * created package reads these fields on each call, so setters used after create() still change
     * what it returns.
     */
    public class Builder {
        String uri;
        String type;
        Callable<Questionnaire> questionnaireCallable;
        Callable<Resource> resourceCallable;
        /**
         * Optional source of Qcms, used only when the questionnaire has none of its own.
         */
        Callable<List<Qcm>> zalmeRelCallable;

        private final IOHandler ioHandler;

        public Builder(IOHandler ioHandler) {
            this.ioHandler = ioHandler;
        }

        /**
         * Each getter runs its callable anew, so a plain callable gives fresh results each time,
         * while the "As" setters store their value after the first call.
         */
        public QPackage create() {
            return new QPackage() {

                @Override
                public boolean delete() {
                    return ioHandler.delete(getUriString());
                }

                @Override
                public boolean exists() {
                    return ioHandler.exists(getUriString());
                }

                @Override
                public String getName() {
                    // Uses the file name of the location that DirectoryFileIoInterface resolves
                    // from the builder's URI.
                    File file = DirectoryFileIoInterface.resolveFile(uri);
                    return file.getName();
                }

                // When the questionnaire has no Qcms and a Qcm source is set, loads them and sets
                // them only if the list is non-empty. Any exception, including the failure when no
                // questionnaire callable is set, is printed and null is returned.
                @Override
                public Questionnaire getQuestionnaire() {
                    Questionnaire questionnaire = null;
                    try {
                        questionnaire = questionnaireCallable.call();
                        if (!questionnaire.hasQcms() && zalmeRelCallable != null) {
                            List<Qcm> qcms = zalmeRelCallable.call();
                            if (!qcms.isEmpty())
                                questionnaire.setQcms(qcms);
                        }
                        return questionnaire;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                // Falls back to a new, lazily filled Resource for this package when no callable is
                // set or the callable throws.
                @Override
                public Resource getResource() {
                    if (resourceCallable != null) {
                        Resource resource = null;
                        try {
                            resource = resourceCallable.call();
                            return resource;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return new Resource(this, ioHandler);
                }

                // The summary is the questionnaire object itself, which the code can assign to
                // QSummary. It is null when no questionnaire callable is set or the callable
                // fails.
                @Override
                public QSummary getSummary() {
                    QSummary qSummary = null;
                    if (questionnaireCallable != null) {
                        try {
                            qSummary = questionnaireCallable.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return qSummary;
                }

                @Override
                public int getSupportedOperationFlags() {
                    return ioHandler.getSupportedOperationFlags(getUriString());
                }

                @Override
                public QSystem getSystem() {
                    return ioHandler != null ? ioHandler.getSystem() : null;
                }

                @Override
                public String getType() {
                    return type;
                }

                @Override
                public String getUriString() {
                    return uri;
                }

                @Override
                @Deprecated
                public boolean isEditable() {
                    return ioHandler.isEditable(getUriString());
                }

                @Override
                @Deprecated
                public boolean isOperationSupported(IOInterface.Operation operation) {
                    return ioHandler.isOperationSupported(getUriString(), operation);
                }

                // -1 means the handler could not supply the time.
                @Override
                public long lastModifiedAt() {
                    try {
                        URI uri = QFileUtils.createURI(getUriString());
                        return ioHandler.getLastModifiedAt(uri);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return -1;
                }

                // Unlike lastModifiedAt, a failure here is not printed; -1 is returned.
                @Override
                public long length() {
                    try {
                        URI uri = QFileUtils.createURI(getUriString());
                        return ioHandler.getContentLength(uri);
                    } catch (IOException e) {
                    }
                    return -1;
                }

                @Override
                public boolean moveTo(String dest) {
                    return ioHandler.moveTo(getUriString(), dest);
                }

            };
        }

        /**
         * Wraps a fixed summary in a callable. A null summary is rejected only when the callable's
         * result is checked.
         */
        public Builder setQSummary(final QSummary summary) {
            return setQSummary(new Callable<QSummary>() {
                @Override
                public QSummary call() {
                    return summary;
                }
            });
        }

        /**
         * Runs the callable now rather than on demand. If a questionnaire is already set, its
         * fields are filled from the summary; otherwise a Questionnaire built from the summary
         * becomes the questionnaire. Call setQuestionnaire first, because a later setQuestionnaire
         * replaces the result and drops the summary's effect. Exceptions thrown by the callables
         * are printed, and the builder is returned.
         */
        public Builder setQSummary(Callable<QSummary> callable) {
            if (callable == null)
                throw new RuntimeException("Given summary can't be Null.");
            try {
                QSummary qSummary = callable.call();
                if (qSummary == null)
                    throw new RuntimeException("Given summary can't be Null.");
                Questionnaire questionnaire = questionnaireCallable != null ? questionnaireCallable
                        .call()
                        : null;
                if (questionnaire != null) {
                    questionnaire.fillFrom(qSummary);
                } else {
                    final Questionnaire summaryQuestionnaire = new Questionnaire(qSummary);
                    questionnaireCallable = new Callable<Questionnaire>() {

                        @Override
                        public Questionnaire call() {
                            return summaryQuestionnaire;
                        }
                    };
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder setQSummaryAs(QPackage qPackage) {
            return setQSummaryAs(qPackage, false);
        }

        /**
         * Stores the Qcm source without running it; create()'s getQuestionnaire calls it.
         */
        public Builder setQcms(Callable<List<Qcm>> zalmeRelCallable) {
            this.zalmeRelCallable = zalmeRelCallable;
            return this;
        }

        public Builder setQuestionnaire(final Questionnaire questionnaire) {
            return setQuestionnaire(new Callable<Questionnaire>() {

                @Override
                public Questionnaire call() {
                    return questionnaire;
                }
            });
        }

        public Builder setQuestionnaireAs(QPackage qPackage) {
            return setQuestionnaireAs(qPackage, false);
        }

        public Builder setResource(Callable<Resource> resourceCallable) {
            this.resourceCallable = resourceCallable;
            return this;
        }

        public Builder useModel(QPackage qPackage) {
            return useModel(qPackage, false);
        }

        /**
         * Stores the model's summary, or a copy when requested, on the first call and returns it
         * afterwards. Because setQSummary calls it at once, the model is read during this setter.
         */
        public Builder setQSummaryAs(final QPackage qPackage,
                                     final boolean makeContentDeepCopy) {
            return setQSummary(new Callable<QSummary>() {
                QSummary qSummary;

                @Override
                public QSummary call() {
                    if (qSummary != null)
                        return qSummary;
                    this.qSummary = makeContentDeepCopy ? qPackage.getSummary()
                            .copy() : qPackage.getSummary();
                    return qSummary;
                }
            });
        }

        public Builder setQcms(final List<Qcm> qcms) {
            return setQcms(new Callable<List<Qcm>>() {

                @Override
                public List<Qcm> call() {
                    return qcms;
                }
            });
        }

        public Builder setQuestionnaire(
                Callable<Questionnaire> questionnaireCallable) {
            this.questionnaireCallable = questionnaireCallable;
            return this;
        }

        /**
         * Stores the model's questionnaire, or a copy, on the first call and returns the stored
         * one on later calls.
         */
        public Builder setQuestionnaireAs(final QPackage qPackage,
                                          final boolean makeContentDeepCopy) {
            return setQuestionnaire(new Callable<Questionnaire>() {
                Questionnaire questionnaire;

                @Override
                public Questionnaire call() {
                    if (questionnaire != null)
                        return questionnaire;
                    this.questionnaire = makeContentDeepCopy ? qPackage
                            .getQuestionnaire().copy() : qPackage.getQuestionnaire();
                    return questionnaire;
                }
            });
        }

        public Builder setResource(final Resource resource) {
            return setResource(new Callable<Resource>() {

                @Override
                public Resource call() {
                    return resource;
                }
            });
        }

        /**
         * Does not store the result: each call asks the model for its resource again.
         */
        public Builder setResourceAs(final QPackage qPackage) {
            return setResource(new Callable<Resource>() {

                @Override
                public Resource call() {
                    return qPackage.getResource();
                }
            });
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Copies every part of a model package. The questionnaire is set before the summary so
         * that setQSummary fills it. The URI and type are taken from the model once, at this call.
         */
        public Builder useModel(final QPackage qPackage,
                                final boolean makeContentDeepCopy) {
            setQuestionnaireAs(qPackage, makeContentDeepCopy);
            setQSummaryAs(qPackage, makeContentDeepCopy);
            setResourceAs(qPackage);
            setUri(qPackage.getUriString());
            setType(qPackage.getType());
            return this;
        }

    }
}
