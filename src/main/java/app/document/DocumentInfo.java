/*
 * Wraps an androidx DocumentFile so callers can open a plain file, a single document or a document
 * tree from a uri, and then query, rename, delete, create and list entries through one type. The
 * static factories pick the DocumentFile kind from the uri's scheme and shape. Each method that
 * yields another entry passes its result through of, so a missing entry comes back as null rather
 * than as a wrapper around null.
 */
package app.document;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * A file or folder reached through a uri: a file uri, a single document, or a document tree of the
 * Storage Access Framework (androidx DocumentFile does the work).
 */
public class DocumentInfo {
    /**
     * The wrapped entry; it is non-null whenever the wrapper came from of, but the package-private
     * constructor accepts any value.
     */
    final DocumentFile file;

    DocumentInfo(DocumentFile file) {
        this.file = file;
    }

    /**
     * Null in, null out: lookups such as findFile or getParentFile therefore return null instead
     * of a wrapper whose every call would fail.
     */
    static DocumentInfo of(DocumentFile file) {
        return file == null ? null : new DocumentInfo(file);
    }

    public static DocumentInfo fromFile(File file) {
        return of(DocumentFile.fromFile(file));
    }

    /**
     * A file-scheme uri is opened from its path as a java.io.File instead of going through the
     * Storage Access Framework.
     */
    public static DocumentInfo fromSingleUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return fromFile(new File(uri.getPath()));
        return of(DocumentFile.fromSingleUri(context, uri));
    }

    /**
     * Same file-scheme shortcut as fromSingleUri; only other uris become tree documents.
     */
    public static DocumentInfo fromTreeUri(Context context, Uri uri) {
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return fromFile(new File(uri.getPath()));
        return of(DocumentFile.fromTreeUri(context, uri));
    }

    /**
     * A document uri, inside a tree or not, as a single document.
     */
    public static DocumentInfo fromDocumentUri(Context context, Uri uri) {
        return fromSingleUri(context, uri);
    }

    /**
     * A tree uri that does not point at a document of the tree opens the tree; any other uri is a
     * single document.
     */
    public static DocumentInfo fromUri(Context context, Uri uri) {
        // Example: a content tree uri with no document part opens as a tree, so listFiles works on
        // it; the same tree uri extended to a document inside it, or any file uri, takes the
        // single-document path.
        if (uri == null)
            return null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) && DocumentsContract.isTreeUri(uri)
                && !DocumentsContract.isDocumentUri(context, uri))
            return fromTreeUri(context, uri);
        return fromSingleUri(context, uri);
    }

    public DocumentFile getDocumentFile() {
        return file;
    }

    public Uri getUri() {
        return file.getUri();
    }

    public String getName() {
        return file.getName();
    }

    public String getType() {
        return file.getType();
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public boolean isFile() {
        return file.isFile();
    }

    public long length() {
        return file.length();
    }

    public long lastModified() {
        return file.lastModified();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public boolean delete() {
        return file.delete();
    }

    public boolean renameTo(String name) {
        return file.renameTo(name);
    }

    public DocumentInfo getParentFile() {
        return of(file.getParentFile());
    }

    public DocumentInfo findFile(String name) {
        return of(file.findFile(name));
    }

    public DocumentInfo createFile(String mimeType, String name) {
        return of(file.createFile(mimeType, name));
    }

    public DocumentInfo createDirectory(String name) {
        return of(file.createDirectory(name));
    }

    /**
     * Each child is wrapped directly rather than through of, so the result has exactly one wrapper
     * per child that DocumentFile.listFiles returned.
     */
    public DocumentInfo[] listFiles() {
        DocumentFile[] children = file.listFiles();
        DocumentInfo[] result = new DocumentInfo[children.length];
        for (int i = 0; i < children.length; i++)
            result[i] = new DocumentInfo(children[i]);
        return result;
    }

    @Override
    public String toString() {
        // String.valueOf gives the uri's string form.
        return String.valueOf(getUri());
    }
}
