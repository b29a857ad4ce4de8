package com.android.qmaker.core.engines;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.android.qmaker.core.app.reader.ReaderLauncher;
import com.android.quasatro.core.memories.FileCache;
import app.io.ZipFileIO;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.FileIoInterface;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.ZipFileIoInterface;

import istat.android.base.interfaces.Decoder;
import istat.android.base.interfaces.EntryGenerator;
import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.PayLoad;
import istat.android.base.utils.RecursiveFileObserver;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import com.solrozo.qcm.engines.QcmMaker;

/**
 * Keeps three in-memory indexes of packages (by id, by file path, and id to list of URIs), watches
 * the storage roots for .qcm changes, and drops cached content for a path whenever the QSystem
 * reports an event on it.
 */
public final class QReader extends QContentHandler implements QSystem.EventListener {
    public static final int STATE_UP_TO_DATE = 1;
    public static final int STATE_NEW = 2;
    public static final int STATE_UPDATABLE = 3;
    public static final String SCHEME = "file";
    static final String TAG = "QReader";
    static final String TARGET_MIME_TYPE = "application/zip";
    /**
     * True while the file observers are running
     */
    boolean watching = false;
    /**
     * Observers watching the storage roots
     */
    ConcurrentLinkedQueue<FileObserver> fileObservers = new ConcurrentLinkedQueue<>();
    private final IOInterface ioInterface;
    FileCache fileCache;
    /**
     * Every package reported by the builder is read back from its URI and indexed; any failure is
     * only printed, so a bad build leaves the indexes unchanged.
     */
    private QContentHandler.QpackageEventListener mBuildQPackageEventListener = new QContentHandler.QpackageEventListener() {

        @Override
        public void onEvent(QSystem engine, int eventType, String dataUri, PayLoad payLoad) {
            try {
                QPackage qp = read(dataUri);
                createIndex(qp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * List holding all ignores scanned path
     */
    List<String> scanIgnoredPath = new ArrayList<>();
    /**
     * <p>Map hosting all indexed {@link QPackage}. The key is the package id, and value is the package</p>
     * <p>It is updated each time a new {@link QPackage} is found during scan or when
     * {@link #startWatching(QpackageEventListener)} called</p>
     */
    final HashMap<String, QPackage> idQpackageMap = new LinkedHashMap<>();
    /**
     * <p>Map hosting all indexed {@link QPackage}. The key is the file path, and value is the package</p>
     * <p>It is updated each time a new {@link QPackage} is found during scan or when
     * {@link #startWatching(QpackageEventListener)} called</p>
     */
    final HashMap<String, QPackage> pathQpackageMap = new LinkedHashMap<>();

    /**
     * <p>Map holding path of {@link QPackage} identified by their id</p>
     * <p>It is updated each time a new {@link QPackage} is found during scan or when
     * {@link #startWatching(QpackageEventListener)} called.</p>
     */
    final HashMap<String, List<String>> idListQpackageMap = new LinkedHashMap<>();

    /**
     * The IO interface is chosen by API level (26 and up). The cache root goes into the ignored
     * paths so temporary files never get indexed. Observers are created here, one recursive
     * observer per storage root, but they only start in internalStartWatching.
     */
    public QReader(Context applicationContext) {
        super(applicationContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ioInterface = new ZipFileIO();
        } else {
            ioInterface = new ZipFileIoInterface();
        }
        system = new QSystem(ioInterface);
        this.system.registerEventListener(this);
        fileCache = FileCache.newInstance(applicationContext);
        String fileCachePath = fileCache.getRootDir().getAbsolutePath();
        scanIgnoredPath.add(fileCachePath);
        for (File rootPath : getStorageList()) {
            fileObservers.add(newPackageObserver(rootPath.getAbsolutePath(), fileCachePath, true));
        }
    }

    public List<String> getScanIgnoredPath() {
        return scanIgnoredPath;
    }

    public boolean isIgnoredURI(URI uri) {
        // Only "file" or scheme-less URIs can be ignored; a URI with any other scheme always
        // returns false.
        return (SCHEME.equals(uri.getScheme()) || TextUtils.isEmpty(uri.getScheme())) && isIgnoredPath(uri.getPath());
    }

    public boolean isIgnoredPath(String path) {
        // This is a plain prefix test, so an ignored "/x/cache" also matches "/x/cache2/a.qcm".
        for (String item : scanIgnoredPath) {
            if (path.startsWith(item))
                return true;
        }
        return false;
    }

    public boolean isIgnoredURI(String uri) {
        // A string that cannot be turned into a URI counts as not ignored.
        try {
            return isIgnoredURI(QFileUtils.createURI(uri));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }


    public void onFileEvent(final String pack, final String fileCachePath, int event, @Nullable final String path) {
        // Event codes are compared by equality, so only these exact four values pass. The suffix
        // test has no dot, so "abcqcm" passes as well.
        if (!TextUtils.isEmpty(path) && !path.endsWith("null") && path.endsWith("qcm") && (event == FileObserver.CLOSE_WRITE || event == FileObserver.DELETE || event == FileObserver.MOVED_FROM || event == FileObserver.MOVED_TO)) {
            //avoid add temp file into this index
            if (path.startsWith(fileCachePath))
                return;
            android.media.MediaScannerConnection.scanFile(applicationContext, new String[]{path}, null, new android.media.MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String scannedPath, Uri uri) {
                    Log.i(TAG, "file scan completed: " + scannedPath + ", uri: " + uri);
                }
            });

            String uri = SCHEME + "://" + path;
            if (event == FileObserver.DELETE || event == FileObserver.MOVED_FROM) {
                // A removed or moved-out file can no longer be read, so listeners get only its URI
                // string. Its entries are dropped from the indexes.
                synchronized (this) {
                    pathQpackageMap.remove(path);
                    removeInQPackageCache(uri);
                }
                notifyEventHappened(QpackageEventListener.EVENT_REMOVED, uri);
            } else {
                try {
                    QcmFile qp = system.read(uri);
                    // CLOSE_WRITE reports EVENT_CREATED and MOVED_TO reports EVENT_UPDATED. createIndex below may notify
                    // again with its own EVENT_UPDATED or EVENT_CREATED, so listeners can see two events for one file.
                    int qpState = -1;
                    switch (event) {
                        case FileObserver.CLOSE_WRITE:
                            qpState = QpackageEventListener.EVENT_CREATED;
                            break;
                        case FileObserver.MOVED_TO:
                            qpState = QpackageEventListener.EVENT_UPDATED;
                    }
                    if (qpState > 0)
                        notifyEventHappened(qpState, qp);

                    if (qpState == QpackageEventListener.EVENT_CREATED || qpState == QpackageEventListener.EVENT_UPDATED) {
                        createIndex(qp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Call to create a new {@link FileObserver} instance to monitor QCM path
     *
     * @param pack          the directory to observe
     * @param fileCachePath path whose events are ignored
     * @param recursive     true to observe sub directories as well
     * @return the observer
     */
    private FileObserver newPackageObserver(final String pack, final String fileCachePath, boolean recursive) {
        if (recursive) {
            return new RecursiveFileObserver(pack, FileObserver.CLOSE_WRITE | FileObserver.DELETE | FileObserver.MOVED_FROM | FileObserver.MOVED_TO) {

                String lastWriteClosePath;
                long lastWriteCloseTimeStamp;

                @Override
                public synchronized void onEvent(int event, @Nullable final String path) {
                    // Suppresses a repeated CLOSE_WRITE for the same path within 1000 ms. Example:
                    // writes at t=0 and t=800 give one event, and a third at t=1200 passes. A
                    // dropped event does not refresh the timestamp. The method is synchronized so
                    // the check and the update of the two fields cannot interleave.
                    if (event == FileObserver.CLOSE_WRITE) {
                        if (System.currentTimeMillis() - lastWriteCloseTimeStamp < 1000 && path.equals(lastWriteClosePath))
                            return;
                    }
                    lastWriteCloseTimeStamp = System.currentTimeMillis();
                    lastWriteClosePath = path;
                    onFileEvent(pack, fileCachePath, event, path);
                }
            };
        }
        return new FileObserver(pack) {
            String lastWriteClosePath;
            long lastWriteCloseTimeStamp;

            @Override
            public synchronized void onEvent(int event, @Nullable final String path) {
                // Same 1000 ms CLOSE_WRITE suppression as the recursive variant, but only for this
                // single directory.
                if (event == FileObserver.CLOSE_WRITE) {
                    if (System.currentTimeMillis() - lastWriteCloseTimeStamp < 1000 && path.equals(lastWriteClosePath))
                        return;
                }
                lastWriteCloseTimeStamp = System.currentTimeMillis();
                lastWriteClosePath = path;
                onFileEvent(pack, fileCachePath, event, path);
            }
        };
    }

    public List<File> getStorageList() {
        // Null entries are skipped. Each app directory looks like
        // <root>/Android/data/<package>/files, so four parent steps reach the volume root.
        // Example: "/storage/emulated/0/Android/data/p/files" gives "/storage/emulated/0".
        File[] files = ContextCompat.getExternalFilesDirs(applicationContext, null);
        List<File> list = new ArrayList<>();
        for (File file : files) {
            try {
                if (file != null) {
                    File root = file.getParentFile();
                    if (root != null)
                        root = root.getParentFile();
                    if (root != null)
                        root = root.getParentFile();
                    if (root != null)
                        root = root.getParentFile();
                    if (root != null)
                        list.add(root);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return list;
    }

    /**
     * <p>Create an index for the given file if the file is a completed {@link QcmFile}</p>
     *
     * @param file to be indexed
     * @return true if the index is created.
     */
    public synchronized  boolean createQcmFileIndex(File file) throws QException {
        // A read failure propagates as QException before anything is indexed.
        return createIndex(read(file), file);
    }

    public synchronized boolean createIndex(QPackage qPackage) {
        File file = FileIoInterface.create(qPackage.getUriString());
        return createIndex(qPackage, file);
    }

    /**
     * Packages without a summary are never indexed. A package whose id is already indexed is
     * skipped when it is the same instance or has the same last-sync signature; two null
     * signatures also count as equal. Otherwise listeners get 3 (replacing) or 4 (first index),
     * and then all three maps are updated.
     */
    private synchronized boolean createIndex(QPackage qPackage, File file) {
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[]{file.getAbsolutePath()}, null, null);
        if (qPackage.getSummary() != null) {
            String id = qPackage.getSummary().getId();
            QPackage alreadyIndexed = idQpackageMap.get(id);
            // if file already indexed return and return false
            if (alreadyIndexed != null &&
                    (alreadyIndexed == qPackage || Objects.equals(alreadyIndexed.getSummary().getLastSyncSignature(),
                            qPackage.getSummary().getLastSyncSignature())))
                return false;
            if (alreadyIndexed != null) {
                notifyEventHappened(QpackageEventListener.EVENT_UPDATED, qPackage);
            } else {
                notifyEventHappened(QpackageEventListener.EVENT_CREATED, qPackage);
            }
            boolean indexed = internalCreateFileIndex(file);
            idQpackageMap.put(id, qPackage);
            pathQpackageMap.put(file.getAbsolutePath(), qPackage);
            putInQPackageUriList(id, qPackage.getUriString());
            return indexed;
        }
        return false;
    }

    private synchronized void putInQPackageUriList(String id, String qPackageUriString) {
        qPackageUriString = Uri.decode(qPackageUriString);
        List<String> list = getQpUriListByQId(id);
        synchronized (idListQpackageMap) {
            if (!list.contains(qPackageUriString))
                list.add(qPackageUriString);
        }
    }

    /**
     * Called to remove volatils index used
     *
     * @param file the file
     */
    private void removeInQPackageCache(File file) {
        removeInQPackageCache(QReader.SCHEME + ":/" + "/" + file.getAbsolutePath());
    }

    /**
     * Called to remove volatils index used
     *
     * @param qpUri the uri
     */
    private synchronized void removeInQPackageCache(String qpUri) {
        // Only the first id list containing the URI is touched, and that id is dropped from
        // idQpackageMap. pathQpackageMap is left as it is.
        for (String s : idListQpackageMap.keySet()) {
            List<String> uris = getQpUriListByQId(s);
            if (uris.remove(qpUri)) {
                idQpackageMap.remove(s);
                break;
            }
        }
    }

    public synchronized  boolean createIndex(String qpackagefilePath) {
        File file = FileIoInterface.create(qpackagefilePath);
        return createIndex(file);
    }

    public synchronized boolean createIndex(File file) {
        // A path already in pathQpackageMap always returns false. If the file is gone, its id
        // entries are purged first.
        if (file == null)
            return false;
        if (pathQpackageMap.containsKey(file.getAbsolutePath())) {
            if (!file.exists()) {
                removeInQPackageCache(file);
            }
            return false;
        }
        MediaScannerConnection.scanFile(getApplicationContext(),
                new String[]{file.getAbsolutePath()}, null, null);
        return internalCreateFileIndex(file);
    }

    /**
     * Marks the MediaStore row whose DATA equals the absolute path with the zip MIME type. It
     * returns true even when no row matched (updated == 0), and false only for a null, missing or
     * already-known file, or when the update throws.
     */
    private boolean internalCreateFileIndex(File file) {
        if (file == null)
            return false;
        if (!file.exists()) {
            removeInQPackageCache(file);
            return false;
        } else if (pathQpackageMap.containsKey(file.getAbsolutePath())) {
            return false;
        }
        Uri externalFiluri = MediaStore.Files.getContentUri("external");
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, TARGET_MIME_TYPE);
        String refKey = MediaStore.Files.FileColumns.DATA + " = ?";
        try {
            int updated = getApplicationContext().getContentResolver().update(externalFiluri, values, refKey, new String[]{file.getAbsolutePath()});
            Log.d(TAG, "createIndex-mimetype-updated:" + updated);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public synchronized List<QPackage> list() {
        // Returns a copy with one entry per file path, so the same id can appear several times.
        // listUnique gives one entry per id.
        return new ArrayList<>(pathQpackageMap.values());
    }

    /**
     * <p>Return a list {@link QPackage} found in the system identified by their uid, supposing that
     * subject are unique.</p>
     * <p>Each position will hold the first {@link QPackage} with its lastSync signature the greatest
     * found</p>
     *
     * @return list of QPackage with unique id
     */
    public synchronized List<QPackage> listUnique() {
        return new ArrayList<>(idQpackageMap.values());
    }

    /**
     * getQpUriListByQId never returns null, so an unknown id yields 0. As a side effect, an empty
     * list is stored for that id.
     */
    public synchronized int countById(String id) {
        List<String> path = getQpUriListByQId(id);
        if (path == null) {
            return 0;
        }
        return path.size();
    }

    public synchronized List<QPackage> listById(String id) {
        List<String> path = getQpUriListByQId(id);
        if (path == null) {
            return new ArrayList<>();
        }
        List<QPackage> list = new ArrayList<>();
        for (String uri : path) {
            String filePath = uri.replaceFirst("^file://", "");
            QPackage qPackage = pathQpackageMap.get(filePath);
            if (qPackage != null) {
                list.add(qPackage);
            }
        }
        return list;
    }

    /**
     * Creates and stores an empty list for an unknown id, so callers can add to the returned list
     * and the change shows up in the map.
     */
    public List<String> getQpUriListByQId(String qid) {
        if (!idListQpackageMap.containsKey(qid)) {
            idListQpackageMap.put(qid, new ArrayList<String>());
        }
        return idListQpackageMap.get(qid);
    }


    /**
     * Search the device for {@link QcmFile} files and rebuild the index
     *
     * @return a list of the {@link QcmFile} found
     */
    public synchronized List<QPackage> scan() {
        // The indexes are cleared first and rebuilt as files are decoded. If the search throws,
        // the maps keep only what was added before the failure.
        idQpackageMap.clear();
        pathQpackageMap.clear();
        idListQpackageMap.clear();
        final List<QPackage> toRemove = new ArrayList<>();
        Decoder<QPackage, String> wrapper = new Decoder<QPackage, String>() {
            QPackage qPackage;

            @Override
            public QPackage decode(String path) {
                try {
                    File file = new File(path);
                    if (!file.exists())
                        return null;
                    // Any directory containing ".nomedia" is skipped, which keeps QSharer's temp
                    // cache out of the index.
                    File nomedia = new File(file.getParentFile(), ".nomedia");
                    if (!nomedia.exists()) {
                        qPackage = system.read(SCHEME + "://" + path);
                        // Every readable file goes into pathQpackageMap, including copies that
                        // lose the duplicate-id check below.
                        pathQpackageMap.put(file.getAbsolutePath(), qPackage);
                        String id = qPackage.getSummary().getId();
                        // An empty id gets no URI list but is still stored in idQpackageMap.
                        if (!TextUtils.isEmpty(id)) {
                            putInQPackageUriList(id, qPackage.getUriString());
                        }
                        if (idQpackageMap.containsKey(id)) {
                            QPackage older = idQpackageMap.get(id);
                            // UPDATABLE means this file is more than 1 s older than the one kept,
                            // so it is excluded from the result. The kept one is taken back out of
                            // toRemove in case an earlier comparison put it there.
                            if (STATE_UPDATABLE == checkState(qPackage, older)) {
                                //File already indexed in media provider will be deleted as soon as selection will terminate.
                                toRemove.add(qPackage);
                                toRemove.remove(older);
                                return null;
                            } else {
                                //Older file indexed in media provider will be deleted as soon as selection will terminate.
                                toRemove.add(older);
                                toRemove.remove(qPackage);
                                idQpackageMap.put(id, qPackage);
                            }
                        } else {
                            idQpackageMap.put(id, qPackage);
                        }
                        return qPackage;
                    }
                    return null;
                } catch (Exception ex) {
                    Log.e(QReader.TAG, "Error adding package: " + path);
                    ex.printStackTrace();
                    return null;
                }
            }
        };
        try {
            // Files are decoded newest modification first.
            List<QPackage> found = ToolKits.FileKits.findFileWithExtension(getApplicationContext(), wrapper, MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC", null, "qcm");
            // Drops the packages that lost to a newer one with the same id.
            for (QPackage removal : toRemove) {
                found.remove(removal);
            }
            return found;
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    /**
     * Call to check the state of the given {@link QPackage}
     * <ul>
     * <li>Must return {@link QReader#STATE_NEW} if the package has not already been indexed before<br>
     * <li>Must return {@link QReader#STATE_UPDATABLE} if an older version of the package is found in the device</<br>
     * <li>Must return {@link QReader#STATE_UP_TO_DATE} if an equal or newer version of teh package is indexed</<br>
     * </ul>
     * <p>
     * <p>Packages are compared with {@link QSummary#getUpdatedAtTimeStamp()}</p>
     *
     * @param qp the package to be checked
     * @return state of the package
     */
    public int checkState(QPackage qp) {
        // Returns STATE_NEW for an id that is not indexed. Otherwise it returns UPDATABLE when any
        // other indexed copy with the same id is more than 1 s older than qp. Any exception, e.g.
        // a null summary, gives STATE_UP_TO_DATE.
        try {
            QSummary summary = qp.getSummary();

            if (!idQpackageMap.containsKey(summary.getId())) {
                return STATE_NEW;
            }

            List<QPackage> list = listById(summary.getId());
            for (QPackage pack : list) {
                if (pack.getUriString().equals(qp.getUriString()))
                    continue;
                if (checkState(pack, qp) == STATE_UPDATABLE) {
                    return STATE_UPDATABLE;
                }
            }
            return STATE_UP_TO_DATE;
        } catch (Exception e) {
            return STATE_UP_TO_DATE;
        }
    }

    /**
     * Call to compare two versions of a {@link QPackage}
     * <ul>
     * <li>Return {@link QReader#STATE_UPDATABLE} if the {@link QSummary#getUpdatedAtTimeStamp()}
     * of the {@link QPackage} to be checked is more than one second older than the one on hold</<br>
     * <li>Return {@link QReader#STATE_UP_TO_DATE} otherwise</<br>
     * </ul>
     *
     * @param toCheck the package to be checked
     * @param current the package to be compared to (the one on hold)
     */
    public static int checkState(QPackage toCheck, QPackage current) {
        // Example: current = 10_000 and toCheck = 8_500 gives UPDATABLE because 8_500 < 9_000,
        // while toCheck = 9_500 gives UP_TO_DATE. A timestamp of zero or less, one not before now,
        // or two equal timestamps always give UP_TO_DATE.
        long currentTimeStamp = current.getSummary().getUpdatedAtTimeStamp(), toCheckTimeStamp = toCheck.getSummary().getUpdatedAtTimeStamp(), systemTimeStamp = System.currentTimeMillis();
        if (currentTimeStamp > 0 && toCheckTimeStamp > 0 && currentTimeStamp < systemTimeStamp && toCheckTimeStamp < systemTimeStamp && currentTimeStamp != toCheckTimeStamp) {
            if (toCheckTimeStamp < currentTimeStamp - 1000)
                return STATE_UPDATABLE;
        }
        return STATE_UP_TO_DATE;
    }

    /**
     * delete this package from drive
     */
    public boolean delete(QPackage qp) {
        // The maps change only after the file is actually deleted. The id leaves idQpackageMap
        // even if other copies with that id remain, and listeners get EVENT_REMOVED.
        String id = qp.getSummary().getId();
        boolean deleted = system.delete(qp);
        if (deleted) {
            synchronized (this) {
                File file = FileIoInterface.create(qp.getUriString());
                pathQpackageMap.remove(file.getAbsolutePath());
                idQpackageMap.remove(id);
                List<String> loc = getQpUriListByQId(id);
                if (loc != null && !loc.isEmpty()) {
                    loc.remove(qp.getUriString());
                }
            }
            notifyEventHappened(QpackageEventListener.EVENT_REMOVED, qp);
        }
        return deleted;
    }


    public QPackage read(String uri) throws QException {
        return system.read(uri);
    }

    public QPackage read(File f) throws QException {
        return read("file://" + f.getAbsolutePath());
    }

    public List<QPackage> search(String... keywords) {
        // Only zero or one keyword is supported; more returns an empty list. The duplicate
        // handling uses a local map, so the reader's indexes stay untouched.
        if (keywords.length > 1)
            return new ArrayList<>();
        final HashMap<String, QPackage> map = new LinkedHashMap<>();
        final List<QPackage> toRemove = new ArrayList<>();
        Decoder<QPackage, String> wrapper = new Decoder<QPackage, String>() {
            QPackage qPackage;

            @Override
            public QPackage decode(String path) {
                try {
                    File file = new File(path);
                    if (!file.exists())
                        return null;
                    File nomedia = new File(file.getParentFile(), ".nomedia");
                    if (!nomedia.exists()) {
                        qPackage = system.read(path);
                        String id = qPackage.getSummary().getId();
                        if (map.containsKey(id)) {
                            QPackage older = map.get(id);
                            if (STATE_UPDATABLE == checkState(qPackage, older)) {
                                //File already indexed in media provider will be deleted as soon as selection will terminate.
                                toRemove.add(qPackage);
                                return null;
                            } else {
                                //Older file indexed in media provider will be deleted as soon as selection will terminate.
                                toRemove.add(older);
                                map.put(id, qPackage);
                            }
                        } else {
                            map.put(id, qPackage);
                        }
                        return qPackage;
                    }
                    return null;
                } catch (Exception ex) {
                    return null;
                }
            }
        };
        try {
            List<QPackage> found = ToolKits.FileKits.findFiles(getApplicationContext(), wrapper, null, keywords, "qcm");
            for (QPackage removal : toRemove) {
                found.remove(removal);
            }
            return found;
        } catch (Exception ex) {
            return new ArrayList<>();
        }
    }

    @Override
    public ContentSummary getContentSummary() {
        return ContentSummary.from(scan());
    }

    private synchronized boolean internalStartWatching() {
        // Runs at most once until stopWatching. With no storage roots there are no observers, so
        // nothing starts and false is returned.
        if (!watching && !fileObservers.isEmpty()) {
            for (FileObserver observer : fileObservers) {
                observer.startWatching();
            }
            QcmMaker.builder().registerQpackageEventListener(mBuildQPackageEventListener);
            watching = true;
            return true;
        }
        return false;
    }

    /**
     * Call to stop system file observers.
     */
    public synchronized int stopWatching() {
        // Returns how many observers were stopped. If one throws, watching stays true and the
        // count covers only the ones before it.
        if (!watching)
            return 0;
        int i = 0;
        try {
            for (FileObserver observer : fileObservers) {
                observer.stopWatching();
                i++;
            }
            watching = false;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            QcmMaker.builder().unRegisterQpackageEventListener(mBuildQPackageEventListener);
        }
        return i;
    }

    /**
     * The listener is registered right away, but the observers start on a new thread, so watching
     * may still be false when this returns. Repeated calls are harmless because
     * internalStartWatching checks the flag under the lock.
     */
    public synchronized void startWatching(QpackageEventListener listener) {
        if (listener != null) {
            registerQpackageEventListener(listener);
        }
        new Thread() {
            @Override
            public void run() {
                internalStartWatching();
            }
        }.start();
    }

    public synchronized void startWatching() {
        startWatching(null);
    }

    /**
     * Call to remove a registered content change listener. This action will stop observers if no
     * other listener is still registered.
     *
     * @param listener the listener to remove
     * @return true if listener has been removed, false otherwise;
     */
    public boolean unRegisterContentChangeListener(QpackageEventListener listener) {
        return unRegisterContentChangeListener(listener, false);
    }

    /**
     * Call to un-register a listener
     *
     * @param listener  the listener to remove
     * @param autoClose true to terminate if no listener remaining
     * @return true if the listener has been successfully removed, false otherwise
     */
    public boolean unRegisterContentChangeListener(QpackageEventListener listener, boolean autoClose) {
        // With autoClose, the result is true only when this removal emptied a non-empty listener
        // set and watching was stopped, and false otherwise even if the listener was removed.
        // Without autoClose, it is the plain removal result.
        boolean previousEmptynes = listeners.isEmpty();
        boolean result = listeners.remove(listener);
        if (!previousEmptynes && listeners.isEmpty() && autoClose) {
            stopWatching();
            return true;
        } else {
            return autoClose ? false : (boolean) result;
        }
    }

    public boolean isWatching() {
        return watching;
    }

    @Override
    protected EntryGenerator getCacheEntryGenerator() {
        return FileCache.DEFAULT_ENTRY_GENERATOR;
    }

    /**
     * <p>Call to create hard copy of the given package. This method first repack the content
     * prior to save it hard drive</p>
     *
     * @param source  the package to be copied
     * @param dstPath the destination path
     * @return the created copy {@link QPackage}
     */
    public QPackage copy(QPackage source, String dstPath) throws IOException {
        // The package is repacked to dstPath before saving, and the repacked instance is what gets
        // indexed and returned.
        source = getSystem().repack(source, dstPath);
        getSystem().save(source, dstPath);
        createIndex(source);
        return source;
    }

    public boolean exists(String qcmFile) {
        return system.exists(qcmFile);
    }

    public ReaderLauncher newLauncher() {
        return new ReaderLauncher();
    }

    @Override
    public void onEvent(QSystem system, int event, String filePath, int state, com.quasatro.core.utils.PayLoad payload) {
        // Every QSystem event, whatever its kind, drops cached content for that path.
        invalidate(filePath);
    }
}
