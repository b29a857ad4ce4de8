/*
 * Keeps an in-memory registry of .qcm packages on device storage and keeps it in step with scans,
 * imports, copies, renames, deletions and file-system events. Three shared maps hold the state:
 * one package per id, one package per location, and every uri seen for an id. Locations are keyed
 * by absolute path for file uris and by the full uri string otherwise. Scans fill local maps
 * through MediaStore queries, when the file API is usable and scoped storage is not enforced, or
 * else through the document provider and persisted grants. They then merge or swap those maps into
 * the shared ones under the uriListsById lock. Single changes go through putPackageForPath, which
 * refuses to replace a location's package with an older one, and listeners are told through
 * numbered fireEvent/fireEventFor codes.
 */
package app.core;

import callbacks.ResultCallback;

import tuple.Pair2;

import com.android.quasatro.core.memories.FileCache;

import app.engine.WorkspaceStorage;
import app.events2.Arguments;
import istat.android.base.utils.RecursiveFileObserver;
import app.io.DocumentZipIoInterface;
import app.io.ZipFileIO;
import app.storage.FileMapper;
import app.util.DocumentFileUtils;
import app.util.PermissionUtils;
import app.util.PictureCache;
import app.util.StorageUtils;
import app.util2.FileUtils2;
import app.util2.FileUtils2.PathFilterMode;
import app.util2.StringUtils;

import app.mapping.KeyMapper;
import codec.ValueDecoder;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.FileObserver;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.android.quasatro.core.utils.DocumentScanner;
import com.android.quasatro.core.utils.DocumentsBucket;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * As a QSystem.EventListener, onEvent receives storage events once setEngine has registered this
 * manager with the first engine.
 */
public final class QPackageManager extends QEngine implements QSystem.EventListener {
    /**
     * One observer per storage root, created once by startObserving and started or stopped
     * together; the queue is concurrent because startWatchers iterates it on its own thread.
     */
    final ConcurrentLinkedQueue<FileObserver> observers = new ConcurrentLinkedQueue<>();
    /**
     * packagesById holds the one package chosen for each id, and packagesByUri holds the package
     * at each location; both keep insertion order.
     */
    final HashMap<String, QPackage> packagesById, packagesByUri;
    /**
     * Each id maps to every uri string seen for it. Lists are created lazily by getOrCreateList,
     * and a list can still name uris whose packages are no longer registered.
     */
    final HashMap<String, List<String>> uriListsById;
    // uris of the files written again in place since their registered package was read
    final Set<String> rewrittenUris = Collections.synchronizedSet(new HashSet<>());
    /**
     * Set by initEngine to either a ZipFileIO or a DocumentZipIoInterface;
     * newPackageCallbackWithErrors checks for the latter to reach its file cache.
     */
    private IOInterface ioInterface;
    /**
     * Added to the build engine in the constructor. For each event it rereads the uri and updates
     * the registration with replaceAll, so the media index is refreshed too; failures are only
     * printed.
     */
    private QEngine.EngineListener eventListener = new QEngine.EngineListener() {
        @Override
        public void onEvent2(QSystem system, int eventType, String uri, Arguments arguments) {
            try {
                QcmFile p = readPackage(uri);
                updatePackage(p, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Path prefixes that isWatchedPath tests against; startObserving adds the cache directory and
     * addWatchedPath adds others, each at most once.
     */
    List<String> watchedPaths = new ArrayList<>();
    /**
     * True from a successful startWatchers until stopObserving, so the observers are not started
     * twice.
     */
    boolean watching = false;

    /**
     * The maps are created before initEngine builds the io interface and engine, and only then is
     * the build-engine listener attached.
     */
    QPackageManager(Context context) {
        super(context);

        packagesById = new LinkedHashMap<>();
        packagesByUri = new LinkedHashMap<>();
        uriListsById = new LinkedHashMap<>();

        initEngine();
        QuasatroApp.getBuildEngine().addListener(eventListener);
    }

    /**
     * Returns 3 when p1 was updated later than p0, and 1 otherwise, including ties; callers read 3
     * as "p0 is the older one". Example: p0 at 100 and p1 at 200 gives 200 - 100 > 0, so 3.
     */
    public static int compareUpdatedAt(QPackage p0, QPackage p1) {
        return p1.getSummary().getUpdatedAtTimeStamp() - p0.getSummary().getUpdatedAtTimeStamp() > 0
                ? 3 : 1;
    }

    /**
     * Builds one MediaStore query from up to three OR groups joined by AND: extensions,
     * directories to keep and directories to skip. Each row's (path, mime type) pair goes to the
     * decoder, and null results are dropped. The caller's extension and directory arrays are
     * rewritten in place into LIKE patterns.
     */
    private static List queryMediaFiles(Context context, ValueDecoder valueDecoder, String sortOrder, Pair<String[], PathFilterMode> includePath, String... extensions) {
        String[] targetDirs = null;
        String[] ignoredDirs = null;
        // A null mode or IGNORE makes the paths an exclusion list (NOT LIKE); any other mode makes
        // them the only directories searched.
        if (includePath != null) {
            if (includePath.second == null || includePath.second == PathFilterMode.IGNORE) {
                ignoredDirs = includePath.first;
            } else {
                targetDirs = includePath.first;
            }
        }

        List results = new ArrayList();
        // With no extensions nothing is queried and the empty list is returned.
        if (extensions == null || extensions.length == 0) {
            return results;
        }
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE};

        String extensionClause = null;
        String targetDirClause = null;
        String ignoredDirClause = null;

        if (extensions.length >= 1) {
            for (int i = 0; i < extensions.length; i++) {
                if (extensionClause == null) {
                    extensionClause = MediaStore.Files.FileColumns.DATA + " LIKE ?";
                } else {
                    extensionClause += "OR " + MediaStore.Files.FileColumns.DATA + " LIKE ?";
                }

                // Turns each extension into a suffix pattern: "qcm" and ".qcm" both become
                // "%.qcm", which matches any path ending in that extension.
                extensions[i] = "%" + (extensions[i].startsWith(".") ? "" : ".") + extensions[i];
            }
        }

        if (targetDirs != null && targetDirs.length >= 1) {
            for (int i = 0; i < targetDirs.length; i++) {
                if (targetDirClause == null) {
                    targetDirClause = MediaStore.Files.FileColumns.DATA + " LIKE ?";
                } else {
                    targetDirClause += "OR " + MediaStore.Files.FileColumns.DATA + " LIKE ?";
                }

                // A directory becomes a prefix pattern: "/storage/emulated/0/Docs" becomes
                // "/storage/emulated/0/Docs%", which matches everything below it.
                targetDirs[i] += "%";
            }
        }

        if (ignoredDirs != null && ignoredDirs.length >= 1) {
            for (int i = 0; i < ignoredDirs.length; i++) {
                if (ignoredDirClause == null) {
                    ignoredDirClause = MediaStore.Files.FileColumns.DATA + " NOT LIKE ?";
                } else {
                    ignoredDirClause += "OR " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ?";
                }

                ignoredDirs[i] += "%";
            }
        }

        // Each non-empty group is wrapped in parentheses and joined with AND. For one extension
        // and one target directory this gives "(_data LIKE ?) AND (_data LIKE ?)".
        String selection = "";
        if (!StringUtils.isEmpty(extensionClause)) {
            selection = "(" + extensionClause + ")";
        }
        if (!StringUtils.isEmpty(targetDirClause)) {
            selection += (StringUtils.isEmpty(selection) ? "" : " AND ")
                    + "(" + targetDirClause + ")";
        }
        if (!StringUtils.isEmpty(ignoredDirClause)) {
            selection += (StringUtils.isEmpty(selection) ? "" : " AND ")
                    + "(" + ignoredDirClause + ")";
        }
        // Arguments are added in the same order as the placeholders: extensions, then target
        // directories, then ignored directories.
        List selectionArgsList = new ArrayList();
        if (extensions.length > 0)
            selectionArgsList.addAll(Arrays.asList(extensions));

        if (targetDirs != null && targetDirs.length > 0)
            selectionArgsList.addAll(Arrays.asList(targetDirs));

        if (ignoredDirs != null && ignoredDirs.length > 0)
            selectionArgsList.addAll(Arrays.asList(ignoredDirs));

        Cursor cursor = contentResolver.query(uri, projection, selection, (String[]) selectionArgsList.toArray(new String[selectionArgsList.size()]), sortOrder);

        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                // The decoder gets the path and mime type in projection order; returning null
                // skips the row.
                Object filePath = valueDecoder.decode(new com.quasatro.core.utils.Pair<>(cursor.getString(0), cursor.getString(1)));
                if (filePath != null) {
                    results.add(filePath);
                }
            }
        }

        cursor.close();
        return results;
    }

    /**
     * Same mapper as newPackageCallbackWithErrors, with no error callback.
     */
    private DocumentScanner.CursorMapper newPackageCallback(
            final List<QPackage> existingPackages,
            final HashMap<String, QPackage> packagesById,
            final HashMap<String, QPackage> packagesByUri,
            final HashMap<String, List<String>> uriListsById,
            final ResultCallback c
    ) {
        return newPackageCallbackWithErrors(
                existingPackages, packagesById, packagesByUri,
                uriListsById, c, null);
    }

    /**
     * Returns the cursor mapper shared by the document scans. For each .qcm row it reads the
     * package and records its uri under its id in idUriLists. It stores the package in uriMap and
     * keeps the newest package per id in idMap. Superseded packages go into existingPackages,
     * which callers then remove from the returned list. The ids list lives as long as the mapper,
     * so a document id repeated within one scan is skipped.
     */
    private DocumentScanner.CursorMapper newPackageCallbackWithErrors(
            final List<QPackage> existingPackages,
            final HashMap<String, QPackage> idMap,
            final HashMap<String, QPackage> uriMap,
            final HashMap<String, List<String>> idUriLists,
            final ResultCallback callback,
            final ResultCallback errorCallback
    ) {
        // Only a DocumentZipIoInterface has a cache to check; with ZipFileIO the cache step is
        // skipped.
        final FileMapper resolver = ioInterface instanceof DocumentZipIoInterface ?
                ((DocumentZipIoInterface) ioInterface).getCache() : null;
        return new DocumentScanner.CursorMapper<QPackage>() {
            List<String> ids = new ArrayList<>();
            QPackage myItem;
            String myPath;

            String displayName;
            long documentModified, cacheModified;

            @Override
            public QPackage map(Cursor cursor, Uri uri) {
                try {
                    myItem = null;

                    // Column 2 is the display name and column 3 the last-modified time, in the
                    // projection order callers pass (document_id, mime_type, _display_name,
                    // last_modified).
                    displayName = cursor.getString(2);
                    if (displayName == null || !displayName.endsWith(".qcm")) {
                        return null;
                    }

                    String documentId = DocumentFileUtils.getDocumentId(uri);
                    // Skips a document already mapped by this mapper, even when it is reached
                    // through another uri or tree.
                    if (ids.contains(documentId)) {
                        return null;
                    }
                    ids.add(documentId);

                    if (resolver != null) {
                        File file = resolver.resolveFile(uri.toString());
                        if (file.exists()) {
                            // The provider's last_modified and File.lastModified are both
                            // milliseconds since the epoch, so they compare directly.
                            documentModified = cursor.getLong(3);
                            cacheModified = file.lastModified();
                            // drop the cached copy when the document is newer
                            if (cacheModified < documentModified) {
                                file.delete();
                            }
                        }
                    }

                    myPath = uri.toString();

                    synchronized (myPath) {
                        // The read result is cast to QcmFile; any failure here, including a failed
                        // cast, ends in the catch below and the row is dropped.
                        myItem = Quasatro.read(myPath);
                        QcmFile qcmFile = (QcmFile) myItem;

                        // The callback sees every package read, before the newest-per-id choice,
                        // so it can also receive packages that are dropped a few lines later.
                        if (callback != null)
                            callback.onResult(qcmFile);

                        String itemId = myItem.getSummary().getId();
                        String uriString = myItem.getUriString();
                        // addUriToList returns 0 for an empty id, 3 if the uri is already listed,
                        // 1 for another uri naming a file already listed, and 2 when the uri is
                        // added. An alias (1) therefore gets no uriMap entry of its own.
                        int mask = addUriToList(idUriLists, itemId, uriString);

                        // Update the map: uri => file
                        if (mask != 1) {
                            uriMap.put(myPath, myItem);
                        }

                        // an existing package with the same id
                        QPackage packageWithSameId = idMap.get(itemId);
                        if (packageWithSameId != null) {
                            // If the registered package is newer, this row is dropped and the
                            // registered one is taken off the removal list because it stays the
                            // winner. Example: registered at 200 and this one at 100 gives
                            // compareUpdatedAt(100, 200) = 3.
                            if (3 == compareUpdatedAt(myItem, packageWithSameId)) {
                                existingPackages.remove(packageWithSameId);
                                return null;
                            }
                            // Otherwise the previously kept package is now superseded, so the
                            // caller must remove it from the results.
                            existingPackages.add(packageWithSameId);
                        }
                        // The package just kept may have been marked as superseded by an earlier
                        // row, so it is taken off the removal list.
                        existingPackages.remove(myItem);
                        idMap.put(itemId, myItem);
                        return myItem;
                    }
                } catch (Exception e) {
                    // The error callback gets the document uri with the exception; the row maps to
                    // null and the scan continues.
                    if (errorCallback != null)
                        errorCallback.onResult(new Pair2<>(uri, e));
                    Log.e("QReader", "Error adding package: " + myPath);
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }

    /**
     * Sets the mime type of the MediaStore row whose _data equals the file's path to
     * application/zip. It returns false for a null file or a failed update. It returns true even
     * when no row matched, since the count is only logged.
     */
    private boolean updateMediaMimeType(File file) {
        if (file == null) {
            return false;
        }
        Uri dUri = MediaStore.Files.getContentUri("external");
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, "application/zip");

        String[] paths = {file.getAbsolutePath()};
        String selection = MediaStore.Files.FileColumns.DATA + " = ?";
        try {
            final int i = getContext().getContentResolver().update(
                    dUri, values,
                    selection, paths);
            Log.d("QReader", "createIndex-mimetype-updated:" + i);
        } catch (Exception e) {
            Log.e("QReader", "Error creating content provider index" + " for file=" + file.getAbsolutePath());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * No replaceAll here, so a package already registered at the same path is not indexed again.
     */
    private boolean addPackageFile(QPackage qp, File file) {
        return addPackage(qp, file, false);
    }

    /**
     * Asks the media scanner to scan the file, then registers qp for its path unless a newer
     * package holds that path. It then fires 5 when the same uri was registered with the same
     * signature, 3 when the signature differs, and 4 for a new uri. The return value tells only
     * whether the MediaStore mime type was updated; a package without a summary returns false with
     * no event.
     */
    private synchronized boolean addPackage(QPackage qp, File file, boolean replaceAll) {
        boolean mediaUpdated = false;

        final Context context = getContext();
        String[] paths = new String[]{file.getAbsolutePath()};
        MediaScannerConnection.scanFile(
                context, paths, null, null);
        if (qp.getSummary() != null) {
            final QSummary summary = qp.getSummary();
            String id = summary.getId();
            QPackage oldPackage = null;
            // Looks for qp's own uri among the uris of its id, and takes the registered QcmFile at
            // that uri as the previous version.
            List<String> list = getUriList(id);
            for (String uri : list) {
                if (Objects.equals(uri, qp.getUriString())) {
                    oldPackage = findQcmPackage(uri);
                    break;
                }
            }

            // Without a match, the package registered for the id is used. samePath is true when
            // that package is qp itself or sits at the same uri string.
            final boolean samePath = (oldPackage = oldPackage != null ? oldPackage : packagesById.get(id)) == qp ||
                    (oldPackage != null && Objects.equals(oldPackage.getUriString(), qp.getUriString()));

            // Only an existing file is registered; a refusal from putPackageForFile returns false
            // before any indexing or event.
            if (file.exists() && !putPackageForFile(qp, id, file)) {
                // a newer package is already registered for this path
                return false;
            }

            // indexFile on a missing file drops its registration and returns false; an unchanged
            // path without replaceAll is not indexed.
            mediaUpdated = replaceAll || !samePath || !file.exists() ? indexFile(file) : false;
            // The condition reads as "a previous version exists at the same uri"; only then can
            // the signatures be compared.
            if (!(oldPackage == null || !Objects.equals(oldPackage.getUriString(), qp.getUriString()))) {
                int cmp = Objects.equals(oldPackage.getSummary().getLastComputedSignature(), qp.getSummary().getLastComputedSignature()) ? 5 : 3;
                fireEventFor(cmp, qp);
            } else {
                fireEventFor(4, qp);
            }

            return mediaUpdated;

        }

        return false;
    }

    /**
     * Creates an empty list for the id on first use, so callers never get null; the list is stored
     * in the map and returned as is.
     */
    private static List getOrCreateList(HashMap<String, List<String>> idUriLists, String id) {
        List uriList;
        synchronized (id) {
            uriList = idUriLists.get(id);
            if (uriList == null) {
                idUriLists.put(id, uriList = new ArrayList<>());
            }
        }
        return uriList;
    }

    public boolean indexFile(File file) {
        if (file == null) {
            return false;
        }

        if (!file.exists()) {
            removeFileEntry(file);
            return false;
        }

        return updateMediaMimeType(file);
    }

    /**
     * Starts every observer once; returns false when they are already running or none were
     * created. It shares this object's lock with stopObserving.
     */
    private synchronized boolean startWatchers() {
        if (watching || observers.isEmpty())
            return false;
        for (FileObserver obs : observers) {
            obs.startWatching();
        }
        watching = true;
        return true;
    }

    /**
     * The recursive observer listens only for close-after-write, moves and deletes. The plain
     * FileObserver(path) constructor listens for all events, so onFileEvent filters those.
     */
    private FileObserver createFileObserver(final String path, final String cacheDirectory, boolean recursive) {
        // set up a file observer to watch this directory
        if (recursive) {
            return new RecursiveFileObserver(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_FROM
                    | FileObserver.MOVED_TO | FileObserver.DELETE) {
                long lastTrigger;
                String lastPath;

                @Override
                public synchronized void onEvent(int event, String eventPath) {
                    final int maskCloseWrite = FileObserver.CLOSE_WRITE; // 0x8
                    // ignore a repeated close-write on the same file within a second
                    if (event == maskCloseWrite && System.currentTimeMillis() - lastTrigger < 1000 && eventPath.equals(lastPath)) {
                        return;
                    }
                    lastTrigger = System.currentTimeMillis();
                    lastPath = eventPath;
                    // The watched root and the cache directory are passed along so onFileEvent can
                    // skip files written under the cache.
                    onFileEvent(path, cacheDirectory, event, eventPath);
                }
            };
        }

        return new FileObserver(path) {
            long lastTrigger;
            String lastPath;

            @Override
            public synchronized void onEvent(int event, String eventPath) {
                final int maskClose = FileObserver.CLOSE_WRITE; // 0x8
                // ignore a repeated close-write on the same file within a second
                if (event == maskClose && System.currentTimeMillis() - lastTrigger < 1000 && eventPath.equals(lastPath)) {
                    return;
                }
                lastTrigger = System.currentTimeMillis();
                lastPath = eventPath;
                onFileEvent(path, cacheDirectory, event, eventPath);
            }
        };
    }

    /**
     * File packages are keyed by absolute path, matching the keys that findQcmPackage and
     * loadPackage derive from file uris.
     */
    private boolean putPackageForFile(QPackage qPackage, String id, File file) {
        return putPackageForPath(qPackage, id, file.getAbsolutePath());
    }

    /**
     * Refuses, with false, only when the key holds a package with a strictly later timestamp;
     * equal timestamps replace it. On success the id entry, the key entry and the id's uri list
     * are all updated. Example: held at 200 and new at 150 gives false.
     */
    private boolean putPackageForPath(QPackage qPackage, String id, String key) {
        QPackage old = packagesByUri.get(key);
        if (old != null && qPackage.getSummary().getUpdatedAtTimeStamp() < old.getSummary().getUpdatedAtTimeStamp()) {
            return false;
        }
        packagesById.put(id, qPackage);
        packagesByUri.put(key, qPackage);
        addUriToId(id, qPackage.getUriString());
        return true;
    }

    /**
     * Adds uri to the id's list. Returns 0 for an empty id or a uri already listed, 2 when it is
     * added, and 1 when another listed uri names the same file. Unlike addUriToList, a uri already
     * present gives 0, not 3.
     */
    private synchronized int addUriToId(String id, String uri) {
        if (StringUtils.isEmpty(id)) {
            return 0;
        }

        final List list = getUriList(id);
        synchronized (list) {
            if (list.contains(uri)) {
                return 0;
            }

            // The same-file test is made only for downloads or external storage uris, where one
            // file can be reached through several uris. The first uri of an id is always added.
            if (!list.isEmpty() && StorageUtils.isDownloadsOrExternalPath(uri)) {
                Uri newUri = Uri.parse(uri);
                Uri oldUri = null;
                boolean same = false;
                for (Object o : list) {
                    oldUri = Uri.parse((String) o);
                    same = DocumentFileUtils.isSameFile(oldUri, newUri);
                    if (same) {
                        break;
                    }
                }

                if (!same) {
                    list.add(uri);
                    return 2;
                }

                // oldUri is the matching uri because the loop stops at it; this branch only logs.
                if (oldUri != null) {
                    QPackage old = packagesByUri.get(oldUri);
                    QPackage ne = packagesByUri.get(newUri);
                    Log.d("QReader", "putInQPackageUriList:>Same document different uri: old=" + old + ", new=" + ne);
                }

                return 1;
            }
            list.add(uri);
            return 2;
        }
    }

    /**
     * Scan-local version of addUriToId, working on the given map rather than the shared one, with
     * 3 for a uri already listed.
     */
    private static int addUriToList(HashMap<String, List<String>> idUriLists, String id, String pkg) {
        if (StringUtils.isEmpty(id)) {
            return 0;
        }

        final List light = getOrCreateList(idUriLists, id);
        synchronized (light) {
            if (light.contains(pkg)) {
                return 3;
            }

            if (!light.isEmpty() && StorageUtils.isDownloadsOrExternalPath(pkg)) {
                Uri newUri = Uri.parse(pkg);
                boolean same = false;
                for (Object o : light) {
                    same = DocumentFileUtils.isSameFile(Uri.parse((String) o), newUri);
                    if (same) {
                        break;
                    }
                }

                if (!same) {
                    light.add(pkg);
                    return 2;
                }

                return 1;
            }
            light.add(pkg);
            return 2;
        }
    }

    private boolean removeFileEntry(File file) {
        return removeByUri("file://" + file.getAbsolutePath());
    }

    private boolean removePackage(QPackage pkg) {
        return removeByUri(pkg.getUriString());
    }

    /**
     * File uris go to the file system's zip io; other uris to this engine's own io.
     */
    private QSystem systemFor(String uri) {
        // A string without a scheme is treated as a plain file path.
        String scheme = Uri.parse(uri).getScheme();
        return scheme == null || "file".equals(scheme) ? Quasatro.resolveQSystem(uri) : system;
    }

    private QcmFile readPackage(String uri) {
        return systemFor(uri).read(uri);
    }

    /**
     * Removes the exact uri first. Failing that, for downloads or external uris it removes the
     * first listed uri that names the same file. Returns whether anything was removed.
     */
    private boolean removeUriFromId(String id, String uriString) {
        List uriList = getUriList(id);

        if (uriList.remove(uriString)) {
            return true;
        }

        if (StorageUtils.isDownloadsOrExternalPath(uriString)) {
            Uri uri = Uri.parse(uriString);

            for (Object o : uriList) {
                if (DocumentFileUtils.isSameFile(uri, Uri.parse((String) o))) {
                    return uriList.remove(o);
                }
            }
        }

        return false;
    }

    /**
     * Looks only at the registry and never reads storage. Returns null for a string that cannot be
     * turned into a URI or when the entry is not a QcmFile.
     */
    private QPackage findQcmPackage(String pathOrUri) {
        URI uri = QFileUtils.createURI(pathOrUri);
        if (uri == null) {
            return null;
        }

        String key = uri.getScheme() == null || uri.getScheme().equals("file") ? uri.getPath() : pathOrUri;
        QPackage p = packagesByUri.get(key);

        if (p instanceof QcmFile) {
            return p;
        }

        return null;
    }

    /**
     * Stops at the first id whose list held the uri. That id's packagesById entry is dropped
     * whether or not its list still names other uris. Returns false when no list held it.
     */
    private synchronized boolean removeByUri(String uriString) {
        for (String id : uriListsById.keySet()) {

            if (removeUriFromId(id, uriString)) {
                Uri uri = Uri.parse(uriString);
                // Mirrors the key rule of findQcmPackage: full string for non-file schemes, path
                // otherwise.
                if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
                    packagesByUri.remove(uri.toString());
                } else {
                    packagesByUri.remove(uri.getPath());
                }

                packagesById.remove(id);
                return true;
            }
        }
        return false;
    }

    /**
     * Queries the document provider for the indexed .qcm documents and registers them.
     *
     * @return the newest package of each id found in the index
     */
    public List scanIndexedPackages(ResultCallback callback) {
        // packages collects superseded packages; idMap and uriMap are local and merged at the end.
        // The shared uriListsById is passed in directly, so uri lists grow while the query runs.
        List<QPackage> packages = new ArrayList<>();
        LinkedHashMap<String, QPackage> idMap = new LinkedHashMap<>();
        LinkedHashMap<String, QPackage> uriMap = new LinkedHashMap<>();
        // Despite its name, toRemove holds the packages the mapper returned, which is the method's
        // result.
        List toRemove = DocumentsBucket.getDefaultInstance(getContext()).queryCursor(
                newPackageCallback(packages, idMap, uriMap, uriListsById, callback),
                true, new String[]{"document_id",
                        "mime_type",
                        "_display_name",
                        "last_modified"

                }, "_display_name LIKE ?", new String[]{"%.qcm"});

        // Newest first by updated timestamp.
        Collections.sort(toRemove, new Comparator<QPackage>() {

            @Override
            public int compare(QPackage p0, QPackage p1) {
                return Long.compare(p1.getSummary().getUpdatedAtTimeStamp(),
                        p0.getSummary().getUpdatedAtTimeStamp());
            }
        });

        // rc keeps the count before pruning, only for the log line.
        final int rc = toRemove.size();
        String pushedNames = "";
        // Superseded packages are taken out of the result; their names are gathered only for
        // logging.
        for (QPackage qcm : packages) {
            if (toRemove.remove(qcm)) {
                if (!TextUtils.isEmpty(pushedNames))
                    pushedNames += ",";
                pushedNames += " " + qcm.getName();
            }
        }

        Log.d("qcmfilemanager", "=========================>scanIndexed-found=" + rc + ", toRemove=" + packages.size() + ", rest=" + toRemove.size() +
                (TextUtils.isEmpty(pushedNames) ? "" : ", removedName=>" + pushedNames));

        // Merges into the registry without clearing it, so entries from earlier scans stay.
        synchronized (uriListsById) {
            packagesById.putAll(idMap);
            packagesByUri.putAll(uriMap);
            return toRemove;
        }
    }

    /**
     * Empties the three maps only; observers, watched paths and rewrittenUris are kept.
     */
    public void clearAll() {
        packagesById.clear();
        packagesByUri.clear();
        uriListsById.clear();
    }

    public List listPackages(String... patterns) {
        return listPackagesFiltered(null, patterns);
    }

    public QPackage copyPackage(QPackage srcPackage, String location) throws IOException {
        return copyPackageAs(srcPackage, location, null);
    }

    /**
     * Lists packages without changing the registry. More than one pattern gives an empty list.
     * With legacy storage it uses the media query; otherwise it uses the document provider with a
     * display-name match. Both ways keep only the newest package per id.
     */
    public List listPackagesFiltered(String[] allowedPaths, String... patterns) {
        if (patterns.length > 1) {
            return new ArrayList<>();
        }
        final HashMap<String, QPackage> idMap = new LinkedHashMap<>();
        final List<QPackage> unregisteredList = new ArrayList<>();

        if (PermissionUtils.hasStoragePermission(getContext()) && !PermissionUtils.isScopedStorageEnforced()) {
            ValueDecoder<String, QPackage> decoder = new ValueDecoder<String, QPackage>() {
                QPackage current;

                public QPackage decodePath(String path) {
                    try {
                        File file = new File(path);
                        if (!file.exists()) {
                            return null;
                        }

                        // Files in a folder holding a .nomedia marker are skipped.
                        File noMediaFile = new File(file.getParentFile(), ".nomedia");
                        if (noMediaFile.exists()) {
                            return null;
                        }

                        // Any failure while reading makes the decoder return null, so unreadable
                        // files are left out.
                        current = system.read("file://" + path);

                        String id = current.getSummary().getId();
                        // Same newest-per-id rule as the scans: an older duplicate is recorded in
                        // unregisteredList and dropped, and a newer one displaces the old winner.
                        if (idMap.containsKey(id)) {
                            QPackage old = idMap.get(id);
                            if (3 == compareUpdatedAt(current, old)) {
                                unregisteredList.add(current);
                                return null;
                            }

                            unregisteredList.add(old);
                            idMap.put(id, current);
                        } else {
                            idMap.put(id, current);
                        }

                        return current;
                    } catch (Exception e) {
                        return null;
                    }
                }

                @Override
                public QPackage decode(String src) {
                    return decodePath(src);
                }
            };

            try {
                // allowedPaths, when given, restricts the query to those directories; any
                // exception gives an empty list.
                List<QPackage> items = FileUtils2.queryMediaFiles(getContext(), decoder, allowedPaths != null && allowedPaths.length > 0 ? Pair.create(allowedPaths, PathFilterMode.TARGET) : null, patterns, "qcm");
                for (QPackage p : unregisteredList) {
                    items.remove(p);
                }
                return items;
            } catch (Exception e) {
                return new ArrayList<>();
            }
        }
        // The display-name filter is "%" + first pattern + "%", so with no pattern "%%" matches
        // every name and the mapper's own .qcm check does the filtering.
        List items = DocumentsBucket.getDefaultInstance(getContext()).queryCursor(new DocumentScanner.CursorMapper<QPackage>() {
            QPackage current;
            String currentUri;
            String displayName;

            @Override
            public QPackage map(Cursor c, Uri uri) {
                displayName = c.getString(2);
                if (displayName == null || !displayName.endsWith(".qcm")) {
                    return null;
                }

                currentUri = uri.toString();
                current = Quasatro.read(currentUri);

                String id = current.getSummary().getId();
                if (idMap.containsKey(id)) {
                    QPackage old = idMap.get(id);
                    if (3 == compareUpdatedAt(current, old)) {
                        unregisteredList.add(current);
                        return null;
                    }

                    unregisteredList.add(old);
                    idMap.put(id, current);

                } else {
                    idMap.put(id, current);
                }

                return current;
            }
        }, false, new String[]{"document_id",
                "mime_type",
                "_display_name",
                "last_modified"

        }, "_display_name LIKE ?", new String[]{"%" + (patterns.length > 0 ? patterns[0] : "") + "%"});

        // Earlier winners that a later row replaced are removed here.
        for (QPackage p : unregisteredList) {
            items.remove(p);
        }

        return items;
    }

    public QPackage copyPackageAs(QPackage srcPackage, String location, String newId) throws IOException {
        return copyPackageWithIds(srcPackage, location, null, newId);
    }

    /**
     * Creates the io interface and the engine used by this manager
     */
    public void initEngine() {
        // The file API without scoped storage gives a ZipFileIO; otherwise document access goes
        // through DocumentZipIoInterface. setEngine carries the old engine's listeners over.
        Context context = getContext();
        ioInterface = PermissionUtils.canUseFileApi(context) && !PermissionUtils.isScopedStorageEnforced() ? new ZipFileIO()
                : new DocumentZipIoInterface(context);
        setEngine(new QSystem(ioInterface));
    }

    /**
     * Copies through the engine for the target location, then applies the optional new id and
     * title and saves. A non-file, non-tree location without a persisted grant is first turned
     * into a document uri. Returns the acquired package.
     */
    public QPackage copyPackageWithIds(QPackage srcPackage, String location, String title, String id) throws IOException {

        Uri target = Uri.parse(location);
        if (!"file".equals(target.getScheme()) && !DocumentFileUtils.isTreeUri(target) && !PermissionUtils.hasPersistedPermission(context, target)) {
            location = DocumentFileUtils.toDocumentUri(target).toString();
        }

        srcPackage = systemFor(location).acquires(srcPackage, location, true);

        boolean changed = false;
        if (!StringUtils.isEmpty(id)) {
            changed = true;
            // keep the original id as base_qid when assigning a new one
            String oldId = srcPackage.getSummary().getId();
            srcPackage.getSummary().setId(id);
            // base_qid is written only once, so a copy of a copy keeps the first id. Example: A
            // copied as B stores base_qid A, and B copied as C still has base_qid A.
            if (!srcPackage.getSummary().getExtras().containsKey("base_qid")) {
                srcPackage.getSummary().putExtra("base_qid", oldId);
            }
        }

        if (!StringUtils.isEmpty(title)) {
            changed = true;
            srcPackage.getSummary().setTitle(title);
        }

        // notifyUpdated runs only when the id or title changed, so a plain copy keeps the summary
        // as acquired.
        if (changed) {
            srcPackage.getSummary().notifyUpdated();
        }

        systemFor(location).save(srcPackage);

        // Only copies keeping their id are imported here, 500 ms after saving; a copy with a new
        // id is not imported by this method.
        if (StringUtils.isEmpty(id)) {
            // import the copy after a short delay
            final String path = location;
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    importPackage(path);
                }
            }, 500);
        }
        return srcPackage;
    }

    /**
     * The number of uris associated with the given id in this session
     *
     * @param id the id that refers to a list of uris in this session
     * @return the number of uris mapped for the id
     */
    public int countUris(String id) {
        // An unknown id gets an empty list created for it, so the count is 0 and an empty entry
        // stays in uriListsById.
        List uriList = getUriList(id);
        synchronized (uriList) {
            return uriList.size();
        }
    }

    /**
     * Registers the listener and starts watching the external storage roots
     * for qcm file changes.
     *
     * @param l the listener to register, may be null
     */
    public void startObserving(EngineListener l) {
        // The listener is added even when watching is not allowed.
        if (l != null) {
            addListener(l);
        }
        if (!PermissionUtils.hasStoragePermission(context) || !PermissionUtils.canWatchFiles(context)) {
            return;
        }
        List<File> directories;
        synchronized (observers) {
            // Observers are created only on the first call; later calls, even after stopObserving,
            // restart the same observers.
            if (observers.isEmpty()) {
                String cacheDirectory = FileCache.forContext(context).getRootDirectory().getAbsolutePath();
                if (!watchedPaths.contains(cacheDirectory)) {
                    watchedPaths.add(cacheDirectory);
                }

                directories = getDirectories();
                for (File directory : directories) {
                    observers.add(createFileObserver(directory.getAbsolutePath(), cacheDirectory, true));
                }
            }
        }


        // startWatchers runs on a new thread, so this method returns before watching begins.
        new Thread() {
            @Override
            public void run() {
                startWatchers();
            }
        }.start();
    }

    /**
     * Stops all {@link FileObserver}s started by {@link #startObserving(EngineListener)}.
     *
     * @return the number of stopped watchers
     */
    public synchronized int stopObserving() {
        // Observers stay in the queue after stopping, so startObserving can restart them.
        if (!watching) {
            return 0;
        }

        int count = 0;
        try {
            for (FileObserver observer : observers) {
                observer.stopWatching();
                count++;
            }
            watching = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Whatever happened above, eventListener is added to the build engine again.
            final QEngine engine = QuasatroApp.getBuildEngine();
            if (engine != null) {
                engine.addListener(eventListener);
            }
        }

        return count;
    }

    public boolean removeListener(EngineListener l, boolean removeObservers) {
        // wasEmpty tells whether the removal emptied the list or it was already empty.
        final boolean wasEmpty = listeners.isEmpty();
        boolean mediaUpdated = listeners.remove(l);
        // When the last listener goes and removeObservers is set, watching stops and true is
        // returned.
        if (!wasEmpty && listeners.isEmpty() && removeObservers) {
            stopObserving();
            return true;
        }
        // With removeObservers set but listeners left, the result is false even if l was removed.
        // Without it, the result tells whether l was removed.
        return !removeObservers && mediaUpdated;
    }

    public void importPackageUri(Uri uri) {
        importPackage(uri.toString());
    }

    public void setEngine(QSystem source) {
        // The first engine registers this manager directly; a later engine instead takes the
        // registered listeners of the one it replaces.
        QSystem old = this.system;
        if (old != null) {
            // transfer the listeners of the previous engine
            source.registerAllRegisteredEventListeners(old);
        } else {
            source.registerEventListener(this);
        }

        this.system = source;
    }

    public boolean refreshPackage(QPackage p) {
        return updatePackage(p, false);
    }

    public boolean updatePackage(QPackage p, boolean replaceAll) {
        // Non-file uris are refreshed only for downloads or external documents this app can
        // access; anything else gives false.
        Uri uri = Uri.parse(p.getUriString());
        if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
            if (StorageUtils.isDownloadsOrExternalDocument(uri) && PermissionUtils.canAccessUri(context, uri)) {
                DocumentsBucket.getDefaultInstance(context).listDocuments(false, uri);
                registerPackage(p);
                notifyPackageChanged(p);
                return true;
            }

            return false;
        }

        // File uris go through addPackage; a uri that resolves to no file gives false.
        File file = DirectoryFileIoInterface.resolveFile(p.getUriString());
        if (file != null) {
            return addPackage(p, file, replaceAll);
        }

        return false;
    }

    /**
     * Indexes the file only if its path was not registered before
     *
     * @param file the file to register
     */
    public boolean addFileIfNew(File file) {
        // Does not read the package: it only checks the registry and MediaStore.
        if (file == null) {
            return false;
        }

        // A registered path with its file still present needs nothing; one whose file is gone is
        // unregistered.
        if (packagesByUri.containsKey(file.getAbsolutePath())) {
            if (file.exists()) {
                return false;
            }

            removeFileEntry(file);
            return false;
        }

        // The media scanner is asked to scan only when the mime-type update succeeded.
        boolean success = indexFile(file);
        if (success) {
            MediaScannerConnection.scanFile(getContext(),
                    new String[]{file.getAbsolutePath()}, null, null);
        }

        return success;
    }

    public boolean importPackage(String packageUri) {
        try {
            Uri uri = Uri.parse(packageUri);
            if (uri.getScheme() == null) {
                packageUri = "file://" + packageUri;
                uri = Uri.parse(packageUri);
            }

            boolean fileUri = "file".equals(uri.getScheme());
            // Non-file uris are imported only for downloads or external documents.
            if (!fileUri && !StorageUtils.isDownloadsOrExternalDocument(uri)) {
                return false;
            }
            final QcmFile p = readPackage(packageUri);
            if (p == null) {
                throw new NullPointerException("The read qcm fil is null");
            }

            // For files the result is addPackage's "media updated" flag, not whether the package
            // was registered.
            if (fileUri) {
                return addPackageFile(p, DirectoryFileIoInterface.resolveFile(packageUri));
            }

            // For documents, registration is followed by event 5 when it is accepted, and the
            // result is true either way.
            registerPackage(p);
            notifyPackageChanged(p);
            return true;
        } catch (QException io) {
            return false;
        }
    }

    public boolean addFile(File file) {
        // readPackageFile goes through loadPackage, so a registered file that was not rewritten is
        // not read again.
        return addPackageFile(readPackageFile(file), file);
    }

    public boolean deletePackage(QPackage wantRegistered) {
        // After a successful delete, the package's path key and uri are dropped. If the id still
        // has other uris, the id is pointed at the newest registered one; event 2 is fired.
        String id = wantRegistered.getSummary().getId();
        boolean done = systemFor(wantRegistered.getUriString()).delete(wantRegistered);
        if (done) {
            File file = DirectoryFileIoInterface.resolveFile(wantRegistered.getUriString());
            // The key is derived from the file the uri resolves to.
            packagesByUri.remove(file.getAbsolutePath());
            List uriList = getUriList(id);
            if (uriList != null && !uriList.isEmpty()) {
                uriList.remove(wantRegistered.getUriString());
            }

            // With no uris left the id is unregistered.
            if (uriList.isEmpty()) {
                packagesById.remove(id);
            } else {
                Collections.sort(uriList, new Comparator<String>() {
                    @Override
                    public int compare(String firstUri, String secondUri) {
                        try {
                            QPackage firstPackage = getPackageByUri(firstUri);
                            QPackage secondPackage = getPackageByUri(secondUri);

                            // 3 means the second uri's package is newer, so it sorts first.
                            // Example: first at 100 and second at 200 gives 3, then 1, and the
                            // second uri comes first. getPackageByUri can read a package that is
                            // not registered.
                            return compareUpdatedAt(firstPackage, secondPackage) == 3 ? 1 : -1;

                        } catch (Exception e) {
                            return 0;
                        }
                    }
                });

                String recentUri = (String) uriList.get(0);
                if (null != recentUri) {
                    recentUri = recentUri.replaceFirst("^file://", "");

                    QPackage onePackage = packagesByUri.get(recentUri);
                    if (onePackage != null) {
                        packagesById.put(id, onePackage);
                    }
                }
            }
            fireEventFor(2, wantRegistered);
        }


        return done;
    }

    public boolean existsPackage(String pathOrUri) {
        return systemFor(pathOrUri).exists(pathOrUri);
    }

    /**
     * Returns the list of uris mapped to the given id, creating it if absent.
     *
     * @param id the package id
     * @return the uri list of the id
     */
    public List/*<String>*/ getUriList(String id) {
        return getOrCreateList(uriListsById, id);
    }

    public List<File> getDirectories() {
        return StorageUtils.getExternalStorageRoots(context);
    }

    public QcmFile readPackageOrNull(final String file) {
        // A QException gives null after printing; other exceptions propagate.
        QcmFile qcmFile = null;
        try {
            qcmFile = loadPackage(file, true);
        } catch (QException e) {
            e.printStackTrace();
        } finally {
            // Event 5 fires in every case, with a null payload when the read failed.
            fireEvent(5, file, qcmFile);
        }

        return qcmFile;
    }

    /**
     * @param path the path of the file to test
     * @return true if the path starts with one of the watched paths
     * @see #addWatchedPath(String)
     * @see #isWatchedUri(URI)
     */
    public boolean isWatchedPath(String path) {
        // Plain prefix test: "/a/b" matches "/a/b/x.qcm".
        for (String p : watchedPaths) {
            if (path.startsWith(p)) {
                return true;
            }
        }

        return false;
    }

    public boolean isWatchedUriString(String uri) {
        // Any parse or lookup failure is reported as not watched.
        try {
            return isWatchedUri(QFileUtils.createURI(uri));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected KeyMapper createResolver() {
        // The file mapper that createSession hands to each PictureCache.
        return FileMapper.DEFAULT;
    }

    public boolean isWatchedUri(URI uri) {
        // Only file uris or scheme-less ones can be watched; content uris always give false.
        return ("file".equals(uri.getScheme()) || StringUtils.isEmpty(uri.getScheme())) && isWatchedPath(uri.getPath());
    }

    @Override
    public PictureCache createSession() {
        return new PictureCache(context, null, createResolver());
    }

    public List getPackagesByPath(String... patterns) {
        // The result is a snapshot copy of the location map's values; with no patterns it is
        // returned whole.
        List result = new ArrayList(packagesByUri.values());
        List subresult1 = new ArrayList();
        if (!result.isEmpty() && patterns != null && patterns.length > 0) {
            for (Object obj : result) {
                QPackage p = (QPackage) obj;
                Uri uri = Uri.parse(p.getUriString());
                for (String s : patterns) {
                    // A package matching several patterns is added once per match.
                    if (uri.getPath() != null && uri.getPath().startsWith(s)) {
                        subresult1.add(p);
                    }
                }
            }

            result = subresult1;
        }

        return result;
    }

    /**
     * The list of registered packages that have the same qid
     *
     * @param id the qid to look for
     * @return the list of qcm that have the mapped qid
     */
    public List<QPackage> getPackagesById(String id) {
        // getUriList never returns null; it creates an empty list for an unknown id.
        List uriList = getUriList(id);
        if (uriList == null) {
            return new ArrayList<>();
        }

        List<QPackage> result = new ArrayList<>();
        QPackage p;
        String candidate;
        for (Object uri : uriList) {
            candidate = uri.toString().replaceFirst("^file://", "");
            p = packagesByUri.get(candidate);
            if (p != null) {
                result.add(p);
            }
        }
        return result;
    }

    public void onFileEvent(String root, final String cacheDirectory, int event, final String absolutePathOnly) {

        // Handles only names ending in "qcm".
        if (StringUtils.isEmpty(absolutePathOnly) || absolutePathOnly.endsWith("null") || !absolutePathOnly.endsWith("qcm")) {
            return;
        }

        // Events are compared whole, so a value carrying any extra flag bit is ignored.
        if (event != FileObserver.CLOSE_WRITE && event != FileObserver.DELETE
                && event != FileObserver.MOVED_FROM && event != FileObserver.MOVED_TO) {
            return;
        }

        // Files under the cache directory are the manager's own copies and are not tracked.
        if (absolutePathOnly.startsWith(cacheDirectory)) {
            return;
        }

        File file = new File(absolutePathOnly);
        // Folders with a .nomedia marker are skipped, as in the scans.
        File noMediaFile = new File(file.getParentFile(), ".nomedia");
        if (noMediaFile.exists()) {
            return;
        }

        // The media scanner is asked to rescan the path for every event kind that gets this far,
        // deletes included.
        MediaScannerConnection.scanFile(context, new String[]{absolutePathOnly}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("QReader", "file scan completed: " + path + ", uri: " + uri);
            }
        });

        String uri = "file://" + absolutePathOnly;
        // Writes and moves in read the package; deletes and moves out only fire event 2 with the
        // uri and leave the registry unchanged here.
        if (event != FileObserver.DELETE && event != FileObserver.MOVED_FROM) {
            try {
                // readPackageUri uses loadPackage, so a rewritten file is read again and its uri
                // is added to rewrittenUris.
                final QcmFile p = readPackageUri(uri);
                int eventType;
                if (event == FileObserver.CLOSE_WRITE) {
                    eventType = 4;
                } else if (event == FileObserver.MOVED_TO) {
                    eventType = 3;
                } else {
                    eventType = -1;
                }

                if (eventType > 0) {
                    fireEventFor(eventType, p);
                }

                // updatePackage with replaceAll always refreshes the media index for the path.
                if (eventType == 4 || eventType == 3) {
                    updatePackage(p, true);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            fireEvent(2, uri);
        }
    }

    public boolean registerPackage(QPackage p) {
        // File uris register only existing files, keyed by path. Downloads and external uris are
        // keyed by the whole string. Other uris give false.
        Uri uri = Uri.parse(p.getUriString());
        if (uri.getScheme() == null || uri.getScheme().equals("file")) {
            File f = new File(uri.getPath());
            if (f.exists()) {
                return putPackageForFile(p, p.getSummary().getId(), f);
            }

        } else if (StorageUtils.isDownloadsOrExternalUri(uri)) {
            return putPackageForPath(p, p.getSummary().getId(), p.getUriString());
        }

        return false;
    }

    @Override
    public void notifyPackageChanged(QPackage qp) {
        // Event 5 fires only when registration was accepted.
        if (qp != null && registerPackage(qp)) {
            fireEvent(5, qp.getUriString(), qp);
        }
    }

    public QcmFile readPackageFile(File qcmFile) {
        return loadPackage("file://" + qcmFile.getAbsolutePath(), true);
    }

    public QcmFile readPackageUri(String uri) {

        return loadPackage(uri, true);
    }

    public QcmFile loadPackage(String uri, boolean retrieveAllObjects) {
        Uri asUri = Uri.parse(uri);
        // Same key rule as findQcmPackage.
        String key = asUri.getScheme() == null || asUri.getScheme().equals("file") ?
                asUri.getPath() : uri;
        QPackage p = null;
        QcmFile file = null;

        // With retrieveAllObjects, a registered QcmFile that still exists and was not written
        // again since it was read is returned as is. Otherwise the uri is read again and registered.
        if (retrieveAllObjects && !TextUtils.isEmpty(key) &&
                packagesByUri.containsKey(key)) {
            p = packagesByUri.get(key);
            if (p != null && p.exists() && p instanceof QcmFile) {
                file = (QcmFile) p;
                // The uri is remembered in rewrittenUris, which compareWithIndexed reads, and the
                // package is read again below.
                if (file.lastModifiedAt(false) != file.lastModifiedAt(true)) {
                    rewrittenUris.add(file.getUriString());
                    file = null;
                }
            }
        }

        if (file == null) {
            // Without retrieveAllObjects, p stays null, so the uri is always read and registered
            // with no previous instance removed.
            file = readPackage(uri);
            // the time of the file as read
            file.lastModifiedAt(false);

            // release the previously registered instance, before its uri is registered again
            if (p != null) {
                // a file that now holds another package (another id) is not a rewrite of the registered one
                if (!TextUtils.equals(p.getSummary().getId(), file.getSummary().getId())) {
                    rewrittenUris.remove(p.getUriString());
                }
                // removePackage drops the location entry of the first id listing this uri, and
                // that id's entry.
                removePackage(p);
            }
            // For file uris, registration happens only if the file exists.
            registerPackage(file);
        }

        return file;
    }

    @Override
    public void onEvent(QSystem system, int event, String uri, int state, PayLoad payLoad) {
        // Only state 10 is handled. Events 3 and 4 register or refresh the package, and 2
        // removes the uri.
        if (state != 10) {
            return;
        }

        // Other event codes are ignored.
        switch (event) {
            case 3:
            case 4:
                // Without a payload the uri itself is imported.
                if (payLoad.isEmpty()) {
                    this.importPackage(uri);

                    return;
                }

                // Variable 0 is the package; an optional variable 1 names a uri that is
                // unregistered first.
                QPackage p = (QPackage) payLoad.getVariable(0);
                if (payLoad.length() > 1) {
                    String old = payLoad.getVariable(1, null);
                    if (old != null) {
                        removeByUri(old);
                    }
                }

                if (p != null) {
                    // A payload package at the event's uri is refreshed without reindexing;
                    // otherwise the uri is read and imported.
                    if (Objects.equals(p.getUriString(), uri)) {
                        refreshPackage(p);
                    } else {
                        importPackage(uri);
                    }
                } else {
                    importPackage(uri);
                }

                break;
            case 2:
                removeByUri(uri);
                break;
        }
    }

    public boolean unregisterPath(String path) {
        // Drops the id entry and the uri from its list, but leaves the location entry for path in
        // place. Returns true whenever path is registered.
        QPackage p = packagesByUri.get(path);
        if (p != null) {
            String id = p.getSummary().getId();
            if (id != null) {
                packagesById.remove(id);
                List<String> uriList = uriListsById.get(id);
                if (uriList != null) {
                    uriList.remove(p.getUriString());
                }
            }
            return true;
        }

        return false;
    }

    public boolean renamePackage(QcmFile qcm, String newName) throws IOException {
        return renamePackageWithOptions(qcm, newName, true);
    }

    public boolean renamePackageWithOptions(QcmFile qcm, String newName, boolean updateInternalTitle) throws IOException {
        // Only packages owned by this system, or by the one its uri goes to, can be renamed; others give false.
        if (!isSystemOwned(qcm) && qcm.getSystem() != Quasatro.resolveQSystem(qcm.getUriString())) {
            return false;
        }

        // oldUri and uriString hold the same value; the first is used for unregistering and
        // parsing, the second for the content-uri rewrite.
        final String oldUri = qcm.getUriString();
        final String uriString = qcm.getUriString();
        // Example: "Quiz" and "Quiz.qcm" both give "Quiz.qcm".
        String fileName = newName + (newName.endsWith(".qcm") ? "" : ".qcm");
        // The title and timestamp are kept so a failure can restore them.
        String oldName = qcm.getTitle();
        long updateTime = qcm.getLastUpdatedTime();

        try {
            if (updateInternalTitle) {
                qcm.setTitle(newName);
                qcm.notifyUpdated();
            }

            final Uri uri = Uri.parse(oldUri);
            String targetUri;
            if (Objects.equals(uri.getScheme(), "content")) {
                String newUriName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20").replaceAll("%2F", "/");
                String[] split = uriString.split("%2F");

                if (split.length > 0)
                    targetUri = uriString.replaceFirst(Pattern.quote(split[split.length - 1]), Matcher.quoteReplacement(newUriName));
                else
                    targetUri = uriString.replaceFirst("%2F.*.qcm", new StringBuilder().append("%2F").append(newUriName).toString());


                // A rewritten uri not ending in .qcm gives false, with the title left as changed.
                if (!targetUri.endsWith(".qcm")) {
                    return false;
                }

            } else {
                // For file uris the new name goes in the same directory.
                String path = new File(uri.getPath()).getParent();
                targetUri = uri.buildUpon().encodedPath(path + "/" + fileName).build().toString();
            }

            // saveAndMoveTo writes the changed title with the move; moveTo only moves.
            boolean renameSuccess = updateInternalTitle ?
                    qcm.saveAndMoveTo(targetUri) : qcm.moveTo(targetUri);
            if (renameSuccess) {
                // Only the old uri is unregistered; the new location is not registered here.
                removeByUri(oldUri);
            }
            return renameSuccess;

        } catch (Exception e) {
            // On failure the title and timestamp are restored only if they were changed, then the
            // exception is rethrown.
            if (updateInternalTitle) {
                qcm.setTitle(oldName);
                qcm.getSummary().setUpdatedAtTimestamp(updateTime);
            }
            throw e;
        }
    }

    public QPackage getPackageByUri(String uri) {
        // The registry first; otherwise a fresh read with no cache check, which is then
        // registered.
        QPackage p = findQcmPackage(uri);
        return p == null ? loadPackage(uri, false) : p;
    }

    public synchronized List scanAllPackages(boolean includeNoMedia) {
        // A full scan that replaces the registry.
        return scanPackagesInPaths(null, includeNoMedia);
    }

    public List listFiles(ResultCallback callback) {
        return scanIndexedPackages(callback);
    }

    public List findUris(Uri[] uris, ResultCallback callback) {
        return scanUris(uris, callback);
    }

    public boolean indexPath(String path) {
        return indexFile(new File(path));
    }

    public List searchPackages(String... keywords) {
        return listPackages(keywords);
    }

    public void registerUri(Uri uri) {
        importPackageUri(uri);
    }

    public boolean setRootPath(String path) {
        return addWatchedPath(path);
    }

    public List<File> getScanDirs() {
        return getDirectories();
    }

    /**
     * In the states QMService reads: 3 when no other file holds the package's id and its own file
     * was not written again in place (a new package), else 1 (a changed one). The file itself is
     * registered before its listeners hear of it.
     */
    public int compareWithIndexed(QPackage qp) {
        // getPackagesById lists only registered packages. Any one at another uri sharing the id
        // makes the result 1.
        for (QPackage other : getPackagesById(qp.getSummary().getId())) {
            if (!other.getUriString().equals(qp.getUriString())) {
                return 1;
            }
        }
        // Example: a package alone for its id whose uri was recorded as rewritten gives 1; never
        // rewritten gives 3.
        return rewrittenUris.contains(qp.getUriString()) ? 1 : 3;
    }

    public void reload() {
        // Only the io interface and engine are rebuilt; the registry maps stay as they are.
        initEngine();
    }

    /**
     * Drops what was read of the storage and reads it again, e.g. after the working directory
     * changed.
     */
    public void invalidate() {
        // Delegates to reload, so the registry maps are not cleared here.
        reload();
    }

    public QPackage copy(QPackage srcPackage, String location) throws IOException {
        return copyPackage(srcPackage, location);
    }

    public QPackage duplicate(QcmFile srcPackage, String location, String title, String newId) throws IOException {
        return copyPackageWithIds(srcPackage, location, title, newId);
    }

    public boolean delete(QPackage p) {
        return deletePackage(p);
    }

    public boolean exists(String pathOrUri) {
        return existsPackage(pathOrUri);
    }

    public boolean remove(String uri) {
        return removeByUri(uri);
    }

    /**
     * The registered file of the uri, else the file read there, else null.
     */
    public QcmFile findQcmFile(String uri) {
        QPackage p = findQcmPackage(uri);
        // findQcmPackage returns only QcmFile instances, so the cast holds.
        return p != null ? (QcmFile) p : readPackageOrNull(uri);
    }

    /**
     * With checkStorage the storage is asked whether the package is still there; otherwise only
     * the registry is.
     */
    public boolean isAvailable(QPackage p, boolean checkStorage) {
        if (p == null)
            return false;
        // Without checkStorage this is a lookup by uri in the registry only.
        return checkStorage ? existsPackage(p.getUriString()) : findQcmPackage(p.getUriString()) != null;
    }

    public List listProjects(boolean includeNoMedia) {
        return scanAllPackages(includeNoMedia);
    }

    public int countOf(QPackage p) {
        // A null package or summary counts 0; otherwise it is the number of uris listed for the
        // id.
        return p == null || p.getSummary() == null ? 0 : countOfId(p.getSummary().getId());
    }

    public List getRelatedIds(String id) {
        // Returns the id's live uri list, not a copy, and creates it if absent.
        return getUriList(id);
    }

    public QEngine.SubjectCounts getSystemCounts() {
        return getSubjectCounts();
    }

    public int countOfId(String id) {
        // Same as countUris, including the empty list created for an unknown id.
        return countUris(id);
    }

    public boolean registerFile(File file) {
        return addFile(file);
    }

    public boolean isRegistered(String pathOrUri) {
        // Asks storage through existsPackage, not the registry.
        return existsPackage(pathOrUri);
    }

    public boolean indexPackage(QPackage p) {
        return registerPackage(p);
    }

    public List getAllPackages() {
        // With no patterns, this is every package in the location map.
        return getPackagesByPath();
    }

    public boolean addWatchedPath(String path) {
        // A path already watched gives false.
        if (watchedPaths.contains(path)) {
            return false;
        }
        watchedPaths.add(path);
        return true;
    }

    public synchronized List scanPackagesInPaths(String[] paths, boolean includeNoMedia) {
        return scanPackages(paths, includeNoMedia, null);
    }

    /**
     * @return 2 if no package with this id is registered,
     * 3 if another registered package with the same id is newer, else 1
     */
    public int compareWithRegistered(QPackage qp) {
        // Example: another registered uri for the id updated at 200 and qp at 100 gives
        // compareUpdatedAt(qp, other) = 3, so 3. Any exception gives 1.
        try {
            QSummary summary = qp.getSummary();
            if (!packagesById.containsKey(summary.getId())) {
                return 2;
            }
            for (QPackage other : getPackagesById(summary.getId())) {
                if (!other.getUriString().equals(qp.getUriString()) && compareUpdatedAt(qp, other) == 3) {
                    return 3;
                }
            }
            return 1;
        } catch (Exception e) {
            return 1;
        }
    }

    public synchronized List scanPackages(String[] paths, final boolean includeNoMedia, final ResultCallback callback) {
        // All results go into local maps. The registry is cleared and swapped only after the scan
        // finishes, so an exception before that leaves it unchanged.
        final List<QPackage> unregistered = new ArrayList<>();
        final HashMap<String, QPackage> idMap = new LinkedHashMap<>();
        final HashMap<String, QPackage> uriMap = new LinkedHashMap<>();
        final HashMap<String, List<String>> idUriLists = new LinkedHashMap<>();
        try {
            Context context = getContext();
            List result;
            // Legacy storage uses one MediaStore query sorted by date_modified, newest first.
            // Otherwise, persisted grants and workspace folders are read through the document
            // provider.
            if (PermissionUtils.hasStoragePermission(context) && !PermissionUtils.isScopedStorageEnforced()) {
                // paths, when given, become the only directories searched.
                result = queryMediaFiles(context, new ValueDecoder<com.quasatro.core.utils.Pair, QPackage>() {
                    QPackage current;
                    String currentPath;

                    public QPackage decodeEntry(com.quasatro.core.utils.Pair pair) {
                        try {
                            currentPath = (String) pair.first;
                            File file = new File(currentPath);
                            if (!file.exists()) {
                                return null;
                            }
                            File noMediaFile = new File(file.getParentFile(), ".nomedia");
                            // With includeNoMedia, files in .nomedia folders are kept.
                            if (!includeNoMedia && noMediaFile.exists()) {
                                return null;
                            }
                            current = system.read("file://" + currentPath);
                            // no mime type in the media store yet
                            if (StringUtils.isEmpty((CharSequence) pair.second)) {
                                updateMediaMimeType(file);
                            }
                            // Every file read is keyed by path, superseded ones included, so path
                            // lookups find all copies.
                            uriMap.put(file.getAbsolutePath(), current);
                            String id = current.getSummary().getId();
                            if (!StringUtils.isEmpty(id)) {
                                // An empty id gets no uri list.
                                addUriToList(idUriLists, id, current.getUriString());
                            }
                            // If current is older, it is recorded as superseded and the old winner
                            // is taken off that list. Otherwise the old winner is recorded and
                            // current is taken off it.
                            if (idMap.containsKey(id)) {
                                QPackage old = idMap.get(id);
                                if (3 == compareUpdatedAt(current, old)) {
                                    unregistered.add(current);
                                    unregistered.remove(old);
                                    return null;
                                }
                                unregistered.add(old);
                                unregistered.remove(current);
                                idMap.put(id, current);
                            } else {
                                idMap.put(id, current);
                            }
                            // The callback runs for the current winner; a later, newer copy can
                            // still supersede it.
                            if (callback != null) {
                                callback.onResult(current);
                            }
                            return current;
                        } catch (Exception e) {
                            Log.e("QReader", "Error adding package: " + currentPath);
                            e.printStackTrace();
                            return null;
                        }
                    }

                    @Override
                    public QPackage decode(com.quasatro.core.utils.Pair src) {
                        return decodeEntry(src);
                    }
                }, "date_modified DESC", paths != null && paths.length > 0 ? Pair.create(paths, PathFilterMode.TARGET) : null, "qcm");
            } else {
                // Grants with a tree document id are folders, scanned below; other readable grants
                // are single documents read now.
                List<UriPermission> permissions = getContext().getContentResolver().getPersistedUriPermissions();
                List<Uri> treeUris = new ArrayList<>();
                List<QPackage> documents = new ArrayList<>();
                for (UriPermission permission : permissions) {
                    if (StorageUtils.isReadableDocument(context, permission.getUri())) {
                        if (DocumentFileUtils.getTreeDocumentId(permission.getUri(), null) != null) {
                            treeUris.add(permission.getUri());
                            continue;
                        }
                        try {
                            QPackage document = readPackageUri(permission.getUri().toString());
                            documents.add(document);
                            uriMap.put(document.getUriString(), document);
                            String documentId = document.getSummary().getId();
                            addUriToList(idUriLists, documentId, document.getUriString());
                            QPackage old = idMap.get(documentId);
                            // Single documents only compete for the id slot: an older one is not
                            // added to unregistered, so it stays in the results.
                            if (old == null || 3 != compareUpdatedAt(document, old)) {
                                idMap.put(documentId, document);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The workspace is scanned with the granted folders, also when it is not a grant, and so is the
                // default workspace while the storage permission reaches it.
                for (Uri workspaceUri : new Uri[]{WorkspaceStorage.getInstance(context).getWorkspaceUri(),
                        PermissionUtils.hasStoragePermission(context) ? WorkspaceStorage.getDefaultWorkspaceUriIfAny() : null}) {
                    // The current workspace and, with storage permission, the default one are
                    // added when they are tree uris not already listed.
                    if (workspaceUri != null && !treeUris.contains(workspaceUri) && DocumentFileUtils.getTreeDocumentId(workspaceUri, null) != null) {
                        treeUris.add(workspaceUri);
                    }
                }
                // With no folders to scan the result is empty, though documents read above still
                // enter the registry through the maps.
                if (!treeUris.isEmpty()) {
                    result = DocumentsBucket.getDefaultInstance(context)
                            .queryUris(newPackageCallback(unregistered, idMap, uriMap, idUriLists, callback), true,
                                    treeUris.toArray(new Uri[treeUris.size()]));
                    // Single documents are appended, then the whole list is sorted newest first.
                    result.addAll(documents);
                    Collections.sort(result, new Comparator<QPackage>() {
                        @Override
                        public int compare(QPackage p0, QPackage p1) {
                            if (p0.getSummary().getUpdatedAtTimeStamp() == p1.getSummary().getUpdatedAtTimeStamp()) {
                                return 0;
                            }
                            return p0.getSummary().getUpdatedAtTimeStamp() < p1.getSummary().getUpdatedAtTimeStamp()
                                    ? 1 : -1;
                        }
                    });
                } else {
                    result = new ArrayList<>();
                }
            }
            // Superseded packages are removed from the result.
            for (QPackage p : unregistered) {
                result.remove(p);
            }
            // The swap is done under the uriListsById lock, the same lock the other scans merge
            // under.
            synchronized (uriListsById) {
                clearAll();
                packagesById.putAll(idMap);
                packagesByUri.putAll(uriMap);
                uriListsById.putAll(idUriLists);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public QEngine.SubjectCounts getSubjectCounts() {
        // Counts only the packages chosen per id, not every location.
        return QEngine.SubjectCounts.from(packagesById.values());
    }

    public List scanUris(Uri[] uris, ResultCallback callback) {
        // Superseded packages are collected in packages, and all maps are local until the merge.
        List<QPackage> packages = new ArrayList<>();
        LinkedHashMap<String, QPackage> idMap = new LinkedHashMap<>();
        LinkedHashMap<String, QPackage> uriMap = new LinkedHashMap<>();
        LinkedHashMap<String, List<String>> idUriLists = new LinkedHashMap<>();
        DocumentScanner.CursorMapper mapper = newPackageCallback(packages, idMap, uriMap, idUriLists, callback);
        List result;
        // With the file API, DocumentScanner walks the given uris recursively; otherwise the
        // document provider is queried for them.
        if (PermissionUtils.canUseFileApi(context)) {
            result = DocumentScanner.create(context, mapper).withOptions(DocumentScanner.DEFAULT_OPTIONS)
                    .recursive(true).scan(uris);
        } else {
            result = DocumentsBucket.getDefaultInstance(getContext()).queryUris(mapper, true, uris);
        }
        // Newest first by updated timestamp.
        Collections.sort(result, new Comparator<QPackage>() {
            @Override
            public int compare(QPackage p0, QPackage p1) {
                return Long.compare(p1.getSummary().getUpdatedAtTimeStamp(),
                        p0.getSummary().getUpdatedAtTimeStamp());
            }
        });
        // Superseded packages are removed from the result.
        for (QPackage p : packages) {
            result.remove(p);
        }
        // Merges into the registry without clearing it. Uri lists for ids already present are
        // replaced by this scan's lists.
        synchronized (uriListsById) {
            packagesById.putAll(idMap);
            packagesByUri.putAll(uriMap);
            uriListsById.putAll(idUriLists);
            return result;
        }
    }
}
