/*
 * Lets the Quasatro engine read and write zip packages that are addressed by Android content URIs,
 * where the URI fragment names an entry inside the zip. Reads of a whole document, or of single
 * entries, stream straight from the content resolver and scan the zip entries in order. Entry
 * deletes, exists checks and moves first make a local copy through resolveToCache and then go to
 * the ZipFileIO delegate; localUris maps each fragment-free content URI to the package URI string
 * of its copy. Documents with a positive length are written through CachedWriter, which edits the
 * local copy and copies it back on commit, while others get a writer that streams a fresh zip.
 */
package app.io;

import app.util.FileUtils2;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.QFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import com.android.quasatro.core.memories.FileCache;
import app.util2.StreamUtils;
import lombok.SneakyThrows;

public class ZipContentIoInterface implements IOInterface
{
    /**
     * Optional cache set through setCache; it holds copies of qcmsum entries keyed by
     * fragment-free content URI and is filled by openInputStream and CachedWriter commits.
     */
    FileCache cache;
    /**
     * Holds the full local copies of documents, one file per fragment-free content URI, made in
     * resolveToCache.
     */
    FileCache fileCache;
    /**
     * Maps a fragment-free content URI string to the package URI string that Quasatro.read
     * reported for its local copy; entries are dropped when the copy file is missing or after a
     * commit deletes it.
     */
    final ConcurrentHashMap localUris = new ConcurrentHashMap();
    final Context context;
    ZipFileIO delegate;
    /**
     * When true, qcmsum caching in openInputStream applies to any path rather than only to
     * downloads or external paths.
     */
    boolean sumEnabled = false;

    public ZipContentIoInterface(Context context) {
        this.context = context;
        // Local copies for every instance share this named FileCache.
        this.fileCache = FileCache.obtain(context, "ZipContentResolverIoInterface");
        this.delegate = new ZipFileIO();
    }

    /**
     * First attempt, so a failed parse of the copy may be retried once.
     */
    private Pair<File, String> resolve(String uri) throws IOException {
        return resolveToCache(uri, true);
    }

    /**
     * Returns the local copy file and its package URI string, reusing a mapped copy while its file
     * still exists and otherwise copying the document anew.
     */
    private Pair<File, String> resolveToCache(String uri, boolean firstRun) throws IOException {
        String cachePath, strippedUri;
        Uri zipUri;
        File cacheFile = null;
        cachePath = (String) localUris.get(strippedUri = (zipUri = Uri.parse(uri).buildUpon().fragment(null).build()).toString());
        if (cachePath != null) {
            // A mapping whose file has vanished is stale and is dropped, which forces a fresh copy
            // below.
            boolean b = (cacheFile = QFileUtils.getIOFile(cachePath)).exists();
            if (!b) {
                localUris.remove(strippedUri);
                cachePath = null;
            }
        }
        if (cachePath == null) {
            // Runs on a miss while no document has a local copy, before the new copy is written.
            if (localUris.isEmpty()) {
                fileCache.clear();
            }
            // A null file means the cache cannot provide storage for this URI, which is reported
            // as an unsupported operation.
            cacheFile = fileCache.getFile(strippedUri);
            if (cacheFile == null) {
                throw new QException("The requested operation is not supported by this IoInterface for file at location: " + strippedUri);
            }
            // Copies all bytes of the document into the local file before parsing.
            try (OutputStream out = new FileOutputStream(cacheFile);
                 InputStream propsInput = context.getContentResolver().openInputStream(zipUri)) {
                StreamUtils.copyStream(propsInput, out);
            }

            try {
                // Parsing the copy yields the package URI string that the delegate understands;
                // that string becomes the value returned as the second element.
                QPackageImpl qPackageImpl = Quasatro.read(cacheFile);
                localUris.put(zipUri.toString(), cachePath = qPackageImpl.getUriString());
            } catch (Exception e) {
                // On a parse failure the copy is deleted and the whole resolve runs once more. If
                // the delete fails or this is already the retry, the method returns the file with
                // a null package string, which callers check.
                if (cacheFile.delete() && firstRun) {
                    localUris.remove(strippedUri);
                    return resolveToCache(uri, false);
                }
            }

        }
        return new Pair<>(cacheFile, cachePath);
    }

    /**
     * Removes the fragment before resolving, so callers may pass entry URIs.
     */
    protected Pair<File, String> resolveStripped(String uri) throws IOException {
        return resolve(Uri.parse(uri).buildUpon().fragment(null).build().toString());
    }

    @Override
    public boolean delete(String destination) {
        Uri uri = Uri.parse(destination);
        boolean deleted = false;
        try {
            // Runs before either branch, so a local copy is made even when the whole document is
            // about to be deleted.
            Pair<File, String> propsFile = resolveStripped(destination);
            // An entry is deleted in the local copy only, which commit copies back; the document stays.
            if (uri.getFragment() != null)
                return delegate != null && propsFile.second != null && delegate.delete(Uri.parse(propsFile.second).buildUpon().fragment(uri.getEncodedFragment()).build().toString());
            int d = 0;

            // From Android R the Bundle overload of delete is used; older versions use the
            // selection-string overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				d = context.getContentResolver().delete(uri, new Bundle());
            } else {
				d = context.getContentResolver().delete(uri, null, null);
            }

            // Success requires the provider to report at least one deleted row. Only then is the
            // local copy deleted too.
            if (d > 0) {
                if (delegate != null && propsFile.second != null) {
                    Uri cached = Uri.parse(propsFile.second);
                    Uri cachedUri = cached.buildUpon().fragment(uri.getEncodedFragment()).build();
                    delegate.delete(cachedUri.toString());
                }
                deleted = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;

    }

    public FileCache getCache() {
        // Returns the qcmsum cache, which is null until setCache is called.
        return cache;
    }

    @Override
    public boolean exists(String destination) {
        Uri uri = Uri.parse(destination);
        try {
            Pair<File, String> cached = resolveStripped(destination);
            if (delegate != null && cached.second != null) {
				Uri cachedUri = Uri.parse(cached.second).buildUpon().fragment(uri.getEncodedFragment()).build();
				return delegate.exists(cachedUri.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected boolean canOpen(Uri uri, String mode) {
        // Probes access by opening and then closing a file descriptor; any exception counts as not
        // openable.
        try {
			if (mode != null) {
				// Removes every "t", so "rwt" is probed as "rw" and no truncation happens during
				// the probe.
				mode = mode.replaceAll("t", "");
			}
			ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, mode);
			pfd.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    protected void notifyChanged(Uri... uris) {
        // Calling this with no URIs does nothing; from Android R all URIs go in one notifyChange
        // call, and before that one call is made per URI.
        List<Uri> uriList = Arrays.asList(uris);
        if (!uriList.isEmpty()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.getContentResolver().notifyChange(uriList, null, 0);
            } else {
                for (Uri uri : uriList) {
                    context.getContentResolver().notifyChange(uri, null, false);
                }
            }
        }
    }

    @Override
    public long getContentLength(URI origin) {
        String fullUri = origin.toString();
        String spliter = "#";
        String[] parts = fullUri.split(spliter);

        try {
            if (parts.length <= 1) {
                Cursor cursor = context.getContentResolver().query(Uri.parse(origin.toString()), new String[]{OpenableColumns.SIZE}, null, null, null);
                long len = -1;
                if (cursor.moveToFirst()) {
                    len = cursor.getLong(0);
                }
                cursor.close();
                if (len >= 0) {
                    return len;
                }
                try (InputStream sizeInput = context.getContentResolver().openInputStream(Uri.parse(origin.toString()))) {
                    return sizeInput.available();
                }
            }

            String from = parts[0];
            String pathZip = origin.getFragment();

            pathZip = URLDecoder.decode(pathZip);

            Uri uri = Uri.parse(from);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 ZipInputStream zipInputStream = new ZipInputStream(in)) {

                ZipEntry zipEntry = zipInputStream.getNextEntry();
                while (zipEntry != null) {
                    if (zipEntry.getName().equals(pathZip)) {
                        // The size comes from the entry as the stream reads it and can be -1 when
                        // the zip does not record it there.
                        return zipEntry.getSize();
                    }
                    zipEntry = zipInputStream.getNextEntry();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returned for an unknown size, an entry that is not found, or any exception.
        return -1;
    }

    @Override
    public long getLastModifiedAt(URI origin) {
        String fullUri = origin.toString();
        String spliter = "#";
        String[] parts = fullUri.split(spliter);

        if (parts.length <= 1) {
            Cursor cursor = context.getContentResolver().query(Uri.parse(origin.toString()), new String[]{"date_modified"}, null, null, null);
            long lastModified = -1;
            if (cursor.moveToFirst()) {
                lastModified = cursor.getLong(0);
            }
            cursor.close();
            return lastModified;
        }

        try {
            String from = parts[0];
            String pathZip = origin.getFragment();
            pathZip = URLDecoder.decode(pathZip);

            Uri uri = Uri.parse(from);
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 ZipInputStream zipInputStream = new ZipInputStream(in)) {
                ZipEntry zipEntry = zipInputStream.getNextEntry();
                while (zipEntry != null) {
                    if (zipEntry.getName().equals(pathZip)) {
                        return zipEntry.getLastModifiedTime().toMillis();
                    }
                    zipEntry = zipInputStream.getNextEntry();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public int getSupportedOperationFlags(String destination) {
        // Stays 0 when there is no delegate or when parsing the destination throws.
        int flag = 0;
        if (delegate != null) {
            try {
                Uri uri = Uri.parse(destination);
                // flags for writable vs. read-only content
                flag = canOpen(uri, "rw") ? 22 : 16;

            } catch (Exception e) {
            }
        }
        return flag;
    }

    @Override
    public IOHandler.QWriter getWriter(QPackage qPackage) {
		if (getContentLength(QFileUtils.createURI(qPackage.getUriString())) > 0 || fileCache == null)
			return new CachedWriter(qPackage, delegate);
		else {
			// Truncates the document on begin and writes every entry into one ZipOutputStream that
			// is opened over it.
			return new IOHandler.QWriter(qPackage) {
				Uri uri;
				ZipOutputStream zipOutputStream;

				@Override
				protected void onBeginTransaction(QPackage qPackage, URI uri) throws FileNotFoundException {
					this.uri = Uri.parse(qPackage.getUriString());
					OutputStream out = context.getContentResolver().openOutputStream(this.uri, "w");
					this.zipOutputStream = new ZipOutputStream(out);
				}

				@Override
				protected void onCommitChanges() throws IOException {
					// The base commit runs first, and observers are notified only if it does not
					// throw.
					super.onCommitChanges();
					notifyChanged(uri);
				}

				@Override
				protected boolean onEntryWritten(IOHandler.QEntry entry, boolean overwriteMode) {
					// Returning false tells the base writer that no entry was handled here.
					return false;
				}

				@Override
				protected OutputStream openOutputStream(URI origin) throws IOException {
					// The fragment becomes the new entry name, and the shared zip stream is
					// returned, so entries must be written one after another.
					String pathZip = origin.getFragment();
					ZipEntry zipEntry = new ZipEntry(pathZip);
					zipOutputStream.putNextEntry(zipEntry);
					return zipOutputStream;
				}
			};
		}
    }

    public void setCache(FileCache cache) {
        this.cache = cache;
    }

    @Override
    public boolean isEditable(String origin) {
        return isOperationSupported(origin, Operation.WRITE);
    }

    @Override
    public boolean isOperationSupported(String origin, Operation operation) {
        if (delegate != null) {
            try {
                Uri uri = Uri.parse(origin);
                return canOpen(uri, "rw");
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean moveTo(String from, String to) {
        Uri startUri = Uri.parse(from);
        try {
            Pair<File, String> cachePack = resolveStripped(from);
            if (delegate != null) {
                Uri cacheUri = Uri.parse(cachePack.second);
                cacheUri = cacheUri.buildUpon().fragment(startUri.getFragment()).build();
                return delegate.moveTo(cacheUri.toString(), to);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @SneakyThrows
    @Override
    public InputStream openInputStream(URI origin) {
        String fullUri = origin.toString();
        String spliter = "#";
        String[] parts = fullUri.split(spliter);

        // A URI without a fragment opens the whole document directly.
        if (parts.length <= 1) {
            try {
                Uri qpackageUri = Uri.parse(fullUri);
                return context.getContentResolver().openInputStream(qpackageUri);
            } catch (RuntimeException e) {
                throw e;
            }
        }

        String path = parts[0];

        Long lastModifiedAt = null;
        // A local copy is used only if it is mapped and the delegate says it exists.
        if (localUris.containsKey(path) && delegate.exists((String) localUris.get(path))) {
            try {
                lastModifiedAt = getLastModifiedAt(origin);
                long lastModifiedLocal = delegate.getLastModifiedAt(QFileUtils.createURI((String) localUris.get(path)));
                // The local copy wins when it is at least as new as the document's entry; for
                // example, an entry time of 1000 and a local time of 1200 serve the entry from the
                // copy.
                if (lastModifiedLocal >= lastModifiedAt) {
                    Uri fromUri = Uri.parse((String) localUris.get(path));
                    Uri stripUri = fromUri.buildUpon().fragment(parts[1])
                            .build();
                    return delegate.openInputStream(URI.create(stripUri.toString()));
                }
                // An older copy is handed to the delegate for deletion, and resolveToCache later
                // drops its mapping once the file is gone.
                delegate.delete((String) localUris.get(path));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String file = origin.getFragment();
        file = URLDecoder.decode(file);

        // Caching applies only to the entry named "qcmsum", only when a cache is set, and only for
        // downloads or external paths unless sumEnabled is true.
        boolean allowCache = cache != null && (sumEnabled || FileUtils2.isDownloadsOrExternalPath(path)) && file.equals("qcmsum");
        // 1. resolve direct cache
        if (allowCache) {
            // Interned path strings give one lock per document path; the same lock guards the
            // write to the cache file further down.
            synchronized (path.intern()) {
                File cache = this.cache.getFile(path);
                if (cache.exists()) {
                    if (lastModifiedAt == null) {
                        lastModifiedAt = getLastModifiedAt(origin);
                    }
                    // The cached file is used only when the entry time is positive and not newer
                    // than the file; for example, 5000 against 6000 uses the cache, while -1
                    // (entry not found) deletes it.
                    if (0 < lastModifiedAt && lastModifiedAt <= cache.lastModified()) {
                        return new FileInputStream(cache);
                    } else {
                        cache.delete();
                    }
                }
            }
        }

        Uri uri = Uri.parse(path);
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
        } catch (RuntimeException e) {
            throw new QException("Failed to open inputStream for uri: " + uri, e);
        }
        ZipInputStream zipInputStream = new ZipInputStream(in);

        ZipEntry zipEntry = null;
        try {
            zipEntry = zipInputStream.getNextEntry();
            // Entries are read in order until the name matches the decoded fragment.
            while (zipEntry != null) {
                if (zipEntry.getName().equals(file)) {
                    // A cacheable entry is copied in full to the cache file, the zip stream is
                    // closed, and a stream over that file is returned.
                    if (allowCache) {
                        InputStream cachedInput;
                        synchronized (path.intern()) {
                            File cacheFile = cache.getFile(path);
                            OutputStream out = new FileOutputStream(cacheFile);
                            StreamUtils.copyStream(zipInputStream, out);
                            out.close();
                            zipInputStream.close();//final closing
                            cachedInput = new FileInputStream(cacheFile);
                        }
                        return cachedInput;
                    } else {
                        // Otherwise the zip stream is returned positioned at the entry, and the
                        // caller must close it.
                        return zipInputStream;
                    }
                }
                zipEntry = zipInputStream.getNextEntry();
            }

        } catch (Throwable e) {
            throw e;
        }
        zipInputStream.close();
        // Reached when no entry matches the fragment.
        return null;
    }

    /**
     * Writes entries through the delegate's writer into the local copy, then on commit copies that
     * copy back to the content URI.
     */
    class CachedWriter extends ZipFileIO.ZipWriter {
        ZipFileIO.ZipWriter inner;

        CachedWriter(QPackage qPackage, ZipFileIO delegate) {
            super(qPackage);
            // The inner writer is created at once for the same package.
            this.inner = delegate.getWriter(qPackage);
        }

        @Override
        public void cancel() {
            if (!inner.isReleased())
                inner.cancel();
        }

        @Override
        public boolean isReleased() {
            return inner.isReleased();
        }

        @Override
        protected void onCommitChanges() throws IOException {
            // The inner commit finishes the local copy before it is copied back.
            inner.commitChanges();

            Uri fullUri = Uri.parse(getTargetQpackageUriString());
            Uri stripedUri = fullUri.buildUpon().fragment(null)
                    .build();

            String key = stripedUri.toString();
            String propsTo = (String) localUris.get(key);
            // Without a mapped local copy, nothing is copied back.
            if (propsTo == null) {
                return;
            }
            // Interning the package string serializes concurrent commits of the same local copy.
            String lock = propsTo.intern();
            synchronized (lock) {
                File localFile = QFileUtils.getIOFile(propsTo);
                // Mode "rwt" truncates the document before the local bytes are written over it.
                try (OutputStream output = context.getContentResolver().openOutputStream(stripedUri, "rwt");
                     InputStream localInput = new FileInputStream(localFile)) {
                    StreamUtils.copyStream(localInput, output);
                }


                // Refreshes the qcmsum cache file under the content URI key that openInputStream
                // reads, taking the entry from the local copy.
                if (cache != null) {
                    URI uriSum = QFileUtils.createURI(propsTo, "qcmsum");
                    InputStream propsSumInput = Quasatro.resolveQSystem(propsTo).getIoInterface().openInputStream(uriSum);
                    if (propsSumInput != null) {
                        File cacheFile = cache.getFile(key);
                        try (OutputStream cacheOutput = new FileOutputStream(cacheFile)) {
                            StreamUtils.copyStream(propsSumInput, cacheOutput);
                        }
                        propsSumInput.close();
                    }
                }

                // The mapping is removed only once the local file is gone, so a copy that could
                // not be deleted stays mapped.
                if (localFile == null || localFile.delete()) {
                    localUris.remove(stripedUri.toString());
                }
                notifyChanged(fullUri);
            }

        }

        @Override
        public boolean onEntryWritten(IOHandler.QEntry entry, boolean overwriteMode) {
            return inner.onEntryWritten(entry, overwriteMode);
        }

        @Override
        protected void onTransactionEnded(QPackage qPackage, URI destination, boolean success) {
            if (!success && !inner.isReleased()) {
                try {
                    if (inner.zipFs != null && inner.zipFs.isOpen()) {
                        inner.zipFs.close();
                        inner.zipFs = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public OutputStream openOutputStream(URI capp) throws IOException {
            Uri uri = Uri.parse(capp.toString());
            Uri stripUri = uri.buildUpon().fragment(null)
                    .build();
            String key = stripUri.toString();
            Pair<File, String> pair = resolve(key);
            if (pair == null) {
                throw new QException("The requested operation is not supported by this IoInterface for file at location: " + key);
            }
            // A null package string means the copy could not be parsed even after the retry.
            if (pair.second == null) {
                throw new QException("Unable to reach cached resource from: " + capp);
            }
            capp = QFileUtils.createURI(pair.second, uri.getFragment());
            return inner.openOutputStream(capp);
        }

    }

}
