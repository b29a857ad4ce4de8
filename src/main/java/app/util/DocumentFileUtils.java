/*
 * Static helpers for Storage Access Framework URIs: existence checks, document-ID arithmetic,
 * building related URIs and creating documents and directories. Document IDs are handled as
 * slash-separated paths behind a "volume:" prefix, so parents and children come from java.io.File
 * path splitting rather than from provider queries. Creation runs findFileOfType, then
 * createFileInTree, createFileWithMime and createFileInternal; createFileInternal calls
 * ensureParentDirectories for a missing target, and that calls createDirectory, which re-enters
 * createFileInTree. Most failures are caught and turned into false or null instead of being
 * thrown.
 */
package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.util.Log;

import app.document.DocumentInfo;
import app.util2.FileUtils;
import app.util2.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public abstract class DocumentFileUtils {


    /**
     * Uses the context's resolver for isChildDocument, so a null parent, a null child or differing
     * authorities give false.
     */
    public static boolean isChild(Context context, Uri parentUri, Uri childOrDescendant) throws FileNotFoundException {

        ContentResolver contentResolver = context.getContentResolver();
        return isChildDocument(contentResolver, parentUri, childOrDescendant);
    }

    // Before Q, asks the provider directly through its isChildDocument call.
    private static boolean isChildDocumentLegacy(ContentResolver resolver, Uri parent,
                                                 Uri child) {
        try {
            Bundle args = new Bundle();
            args.putParcelable("uri", parent);
            args.putParcelable("android.content.extra.TARGET_URI", child);
            final Bundle response;
            // ContentResolver.call with an authority string exists only from Q, so older versions
            // use the Uri overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                response = resolver
                        .call(parent.getAuthority(), "android:isChildDocument", null, args);
            } else
                response = resolver.call(parent, "android:isChildDocument", null, args);
            // A null response or a missing "result" key becomes a RemoteException, which the catch
            // below turns into false.
            if (response == null) {
                throw new RemoteException("Failed to get a response from isChildDocument query.");
            }
            if (!response.containsKey("result")) {
                throw new RemoteException("Response did not include result field..");
            }
            return response.getBoolean("result");
        } catch (final Exception e) {
            Log.w("DocumentFileUtils", "Failed to create document", e);
            return false;
        }
    }

    public static boolean exists(Context context, Uri uri) {
        if (uri == null)
            return false;

        // A bare tree URI has no document part, so it is turned into the tree's root document
        // before it is queried.
        if (isTreeUri(uri) && !DocumentsContract.isDocumentUri(context, uri)) {
            uri = asDocumentUri(uri);
        }
        try {
            return existsQuery(context, uri);
        } catch (Exception err) {
            // Second attempt: build a tree rooted at the URI's own document ID, query its root
            // document, and report false if that fails too.
            try {
                String documentId = DocumentsContract.getDocumentId(uri);
                uri = asDocumentUri(DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), documentId));
                return existsQuery(context, uri);
            } catch (Exception err2) {
                return false;
            }
        }

    }

    public static boolean isSameFile(Uri source, Uri target) {
        // The same reference, including two nulls, counts as the same file without any parsing.
        if (source != target) {
            try {
                if (Objects.equals(source.toString(), target.toString())) {
                    return true;
                }


                // Only document IDs are compared, so the same ID under two different authorities
                // also counts as the same file; URIs whose ID can't be read give false.
                String sourceDocumentId = getDocumentId(source);
                String targetDocumentId = getDocumentId(target);
                return sourceDocumentId != null && targetDocumentId != null && sourceDocumentId.equals(targetDocumentId);
            } catch (Exception error) {
                return false;
            }
        }

        return true;
    }


    public static boolean isTreeUri(Uri target) {

        if (target == null)
            return false;

        // Checks only for a leading "tree" segment, so a document inside a tree
        // ("tree/X/document/Y") is a tree URI here too.
        List<String> segments = target.getPathSegments();
        return segments.size() >= 2 && "tree".equals(segments.get(0));
    }

    public static Uri resolvePhysicalUri(Context context, Uri target) {
        String path = FileUtils2.resolvePath(context, target);
        if (StringUtils.isEmpty(path))
            return null;

        return FileUtils2.getDocumentUriForFile(context, new File(path));
    }

    /**
     * Drops every URI whose document ID lies inside another URI's ID, keeping order: "primary:A"
     * drops "primary:A/b" but not "primary:AB", and "primary:" drops every "primary:" ID. Equal
     * duplicates collapse to one entry. Returns the input array itself when nothing is nested.
     */
    public static Uri[] removeNestedUris(Uri... uris) {
        List<Uri> res = new ArrayList<>(Arrays.asList(uris));
        List<Uri> children = new ArrayList<>();
        for (Uri uri : uris) {
            // This call sits outside the try, so an unreadable ID on the outer URI throws, while
            // an unreadable target is only logged and skipped.
            String documentId = getDocumentId(uri);

            // A URI already known to be nested is not used as a parent, so an equal duplicate
            // found later can't mark the first copy.
            if (children.contains(uri))
                continue;
            for (Uri target : uris) {

                if (uri != target && !children.contains(target)) {
                    try {
                        String parentDocumentId = getDocumentId(target);
                        // The trailing "/" on both sides makes "primary:A" match "primary:A/b" and
                        // an equal "primary:A" but not "primary:AB"; an ID ending in ":" is a
                        // volume root and prefixes every ID on that volume.
                        if ((parentDocumentId + "/").startsWith(documentId.endsWith(":") ? documentId : documentId + "/")) {
                            children.add(target);
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }
            }
        }

        // A new array is built only when something was removed.
        if (!children.isEmpty()) {
            for (Uri child : children) {
                res.remove(child);
            }

            uris = res.toArray(new Uri[res.size()]);
        }

        return uris;
    }

    /**
     * Splits the document ID into a tree root, a parent and a name: for "primary:A/b/c.txt" the
     * tree root is "primary:A", the parent document "primary:A/b" and the name "c.txt". An ID
     * without '/' has no parent and gives null; when creation under the parent returns null or
     * throws, createFileFromParent is tried instead.
     */
    private static DocumentInfo createFileInTree(
            Context context,
            Uri uri,
            String mime
    ) {

        if (!isTreeUri(uri)) {
            uri = toDocumentUri(uri);
        }

        Uri root = toTreeUri(uri);
        String documentId = getDocumentId(uri);

        File file = new File(documentId);


        String name = file.getName();
        String path = file.getPath();

        String[] chunks = path.split("/");

        String p0 = chunks[0];

        root = DocumentsContract.buildTreeDocumentUri(root.getAuthority(), p0);


        file = file.getParentFile();


        if (file == null) {
            return null;
        }

        path = file.getPath();

        Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(root, path);

        try {
            DocumentInfo docfile = createFileWithMime(context, parentUri, name, mime);
            if (docfile != null) {

                return docfile;
            }

            return createFileFromParent(context, uri, mime);
        } catch (Exception err) {

            return createFileFromParent(context, uri, mime);
        }
    }

    /**
     * Creates the last name segment directly in the tree rooted at the ID's parent:
     * "primary:A/b/c.txt" creates "c.txt" in tree "primary:A/b". Returns null when that creation
     * fails.
     */
    private static DocumentInfo createFileFromParent(Context context, Uri uri, String mime) {

        if (!isTreeUri(uri))
            uri = toDocumentUri(uri);

        Uri root = toTreeUri(uri);

        String documentId = getDocumentId(uri);
        File file = new File(documentId);
        String name = file.getName();

        DocumentInfo docfile = createFileWithMime(context, root, name, mime);
        if (docfile != null)
            return docfile;


        return null;

    }

    /**
     * True only when the query returns at least one row; any error, including a null cursor, is
     * rethrown for exists() to handle, and the cursor is closed either way.
     */
    private static boolean existsQuery(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(uri, new String[]{
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID
            }, null, null, null);
            return cursor.getCount() > 0;
        } catch (Exception error) {
            throw error;
        } finally {
            closeQuietly(cursor);
        }
    }

    /**
     * Appends "/child" to the document ID and builds a plain document URI, for example "primary:A"
     * with "x" becomes "primary:A/x".
     */
    public static Uri buildChildUri(Uri uri, String child) {
        if (!isTreeUri(uri))
            uri = toDocumentUri(uri);
        String documentId = getDocumentId(uri);
        String path = documentId + "/" + child;
        Uri newUri = DocumentsContract.buildDocumentUri(uri.getAuthority(), path);

        return newUri;
    }

    /**
     * Rebuilds the document inside a tree rooted at its parent ID: "primary:A/b" ends up as
     * document "primary:A/b" under tree "primary:A".
     */
    public static Uri toDocumentUri(Uri treeUri) {

        if (treeUri == null)
            return null;


        String documentId = DocumentsContract.getDocumentId(treeUri);
        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(toTreeUri(treeUri), documentId);

        return documentUri;
    }

    public static Uri childDocumentUri(Uri parentUri, String child) {

        return toDocumentUri(buildChildUri(parentUri, child));
    }

    /**
     * Lists the children of the parent of the document ID, so "primary:A/b" gives the children of
     * "primary:A".
     */
    public static Uri childrenUri(Uri uri) {

        String documentId = DocumentsContract.getDocumentId(uri);


        File file = new File(documentId);

        String parent = file.getParent();


        uri = !isTreeUri(uri) ? toTreeUri(uri) : uri;

        uri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, parent);

        return uri;
    }

    public static Uri parentUri(Uri uri) {
        String documentId = DocumentsContract.getDocumentId(uri);


        File file = new File(documentId);

        String parent = file.getParent();

        // An ID without '/' falls back to its volume root, so "primary:A" gives "primary:". For
        // "primary:A/b" the parent is "primary:A".
        parent = parent == null ? documentId.split(":")[0] + ":" : parent;

        // The result is a plain document URI, not a tree URI.
        uri = DocumentsContract.buildDocumentUri(uri.getAuthority(), parent);


        return uri;
    }

    /**
     * Roots a tree at the parent of the document ID, or at the volume root when the ID has no '/':
     * "primary:A/b" gives tree "primary:A" and "primary:A" gives tree "primary:".
     */
    public static Uri toTreeUri(Uri uri) {


        if (uri == null)
            return null;


        String documentId = DocumentsContract.getDocumentId(uri);
        File file = new File(documentId);


        String parentId = file.getParent();

        if (parentId == null) {
            parentId = documentId.split(":")[0] + ":";
        }

        return DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), parentId);
    }

    /**
     * The document id of the tree root, or the default for a uri that is not a tree uri.
     */
    public static String getTreeDocumentId(Uri uri, String defaultValue) {
        try {
            return DocumentsContract.getTreeDocumentId(uri);
        } catch (IllegalArgumentException | NullPointerException e) {
            return defaultValue;
        }
    }

    /**
     * Uses the document ID when the URI has one and otherwise the tree's root ID, then places that
     * document under the same tree, so bare tree "primary:A" becomes its root document
     * "primary:A".
     */
    public static Uri asDocumentUri(Uri uri) {
        String id;
        try {
            id = DocumentsContract.getDocumentId(uri);
        } catch (IllegalArgumentException err) {
            id = DocumentsContract.getTreeDocumentId(uri);
        }

        return DocumentsContract.buildDocumentUriUsingTree(uri, id);
    }

    /**
     * Runtime exceptions from close still propagate; only checked ones are dropped.
     */
    private static void closeQuietly(AutoCloseable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException rethrown) {
                throw rethrown;
            } catch (Exception ignored) {
            }
        }
    }

    public static DocumentInfo createFile(
            Context context,
            Uri uri,
            String name
    ) {
        // Without a MIME type the document is created as a generic byte stream.
        return createFileWithMime(context, uri, name, "application/octet-stream");
    }

    public static DocumentInfo createFileWithMime(
            Context context,
            Uri uri,
            String name,
            String mime
    ) {
        // Always asks for missing parent directories to be created first.
        return createFileInternal(context, uri, name, mime, true);
    }

    public static DocumentInfo createFileInternal(
            Context context,
            Uri uri,
            String name,
            String mime,
            boolean ensureParent
    ) {

        Uri target = uri;
        try {
            if (!DocumentsContract.isDocumentUri(context, uri)) {
                target = asDocumentUri(uri);
            }

            // A missing target directory is created with its whole chain before createDocument,
            // which needs an existing parent.
            if (ensureParent && !exists(context, target)) {
                ensureParentDirectories(context, target);
            }

            // findFile passes a null MIME type, which ends up here as a generic byte stream.
            mime = mime != null ? mime : "application/octet-stream";
            DocumentInfo info = DocumentInfo.fromSingleUri(
                    context,
                    DocumentsContract.createDocument(context.getContentResolver(), target, mime, name)
            );

            return info;
        } catch (Exception err) {
            err.printStackTrace();

            if (isTreeUri(target)) {
                String id = DocumentsContract.getDocumentId(target);
                Uri src = DocumentsContract.buildDocumentUri(target.getAuthority(), id);
                src = toDocumentUri(src);
                if (!Objects.equals(src.toString(), uri.toString())) {

                    return createFileWithMime(context, src, name, mime);
                }

            }
        }


        return null;
    }


    /**
     * Goes back through createFileInTree and createFileInternal, which can call
     * ensureParentDirectories again for a still-missing parent.
     */
    public static DocumentInfo createDirectory(Context context, Uri uri) {
        return createFileInTree(context, uri, DocumentsContract.Document.MIME_TYPE_DIR);
    }

    /**
     * Walks up from the URI while the document does not exist and collects each missing level,
     * then creates them from the top down so every parent exists before its child. Returns false
     * as soon as one directory can't be created, and true when nothing was missing.
     */
    public static boolean ensureParentDirectories(Context context, Uri uri) {

        if (!isTreeUri(uri))
            uri = toDocumentUri(uri);

        List<Uri> uris = new ArrayList<>();


        while (uri != null && !exists(context, uri)) {
            uris.add(uri);
            // Each step makes the parent path the next document and the grandparent its tree root:
            // from "primary:A/b/c" the next URI is document "primary:A/b" under tree "primary:A";
            // the walk stops once either level is missing.
            String documentId = DocumentsContract.getDocumentId(uri);
            File parent = new File(documentId);
            parent = parent.getParentFile();
            if (parent == null) {
                break;
            }
            String parentName = parent.getPath();

            parent = parent.getParentFile();
            if (parent == null) {
                break;
            }
            String path = parent.getPath();

            Uri treeUri = DocumentsContract.buildTreeDocumentUri(uri.getAuthority(), path);
            uri = DocumentsContract.buildDocumentUriUsingTree(treeUri, parentName);

        }

        if (!uris.isEmpty()) {
            try {
                // Reverse order creates the outermost missing directory first.
                for (int i = uris.size() - 1; i >= 0; i--) {
                    DocumentInfo docfile = createDirectory(context, uris.get(i));
                    if (docfile == null)
                        return false;
                }
                return true;

            } catch (Exception error) {
                error.printStackTrace();
                return false;
            }
        }


        return true;
    }

    public static DocumentInfo findFile(Context context, Uri uri) {
        // With no type, a created document falls back to the generic byte-stream MIME in
        // createFileInternal.
        return findFileOfType(context, uri, null);
    }


    /**
     * Returns the document when it exists; otherwise creates it, trying createFileInTree, then
     * createFileFromParent, and returns null only if both fail.
     */
    public static DocumentInfo findFileOfType(Context context, Uri uri, String mime) {

        try {
            if (exists(context, uri))
                return fromUri(context, uri);
            DocumentInfo info = createFileInTree(context, uri, mime);
            if (info != null) {
                return info;
            }

            return createFileFromParent(context, uri, mime);

        } catch (Exception err) {

            // After an exception one last attempt is made through the parent tree, and both stack
            // traces are printed if that fails as well.
            try {
                return createFileFromParent(context, uri, mime);
            } catch (Exception error) {
                err.printStackTrace();
                error.printStackTrace();
                return null;
            }
        }
    }

    public static DocumentInfo fromUri(Context context, Uri uri) {

        // A document inside a tree is that document, not the tree's root.
        if (isTreeUri(uri) && !DocumentsContract.isDocumentUri(context, uri)) {
            return DocumentInfo.fromTreeUri(context, uri);
        }

        return DocumentInfo.fromSingleUri(context, uri);
    }


    public static String getPath(Context context, Uri uri) {

        if (uri == null)
            return null;
        // Applies FileUtils.getExtension to the URI path and, when that is empty for a document
        // URI, to the provider's display name instead.
        String path = FileUtils.getExtension(uri.getPath());

        if (StringUtils.isEmpty(path) && DocumentsContract.isDocumentUri(context, uri)) {
            path = FileUtils.getExtension(DocumentFileUtils.getDisplayName(context, uri));
        }

        return path;
    }

    public static String getDisplayName(Context context, Uri uri) {

        // Null when fromUri gives no DocumentInfo.
        DocumentInfo info = fromUri(context, uri);

        if (info != null)
            return info.getName();

        return null;
    }

    public static String getDocumentId(Uri uri) {
        if (uri == null)
            return null;

        // A tree URI is turned into a document URI first, so a bare tree yields its root ID; a URI
        // that is neither throws from DocumentsContract.
        if (isTreeUri(uri))
            uri = asDocumentUri(uri);

        return DocumentsContract.getDocumentId(uri);
    }

    public static String getDocumentIdOrDefault(Uri uri, String defaultValue) {

        try {
            // Every exception, including one from a malformed URI, is replaced by the default
            // value.
            return getDocumentId(uri);
        } catch (Exception err) {
            return defaultValue;
        }
    }

    public static Uri resolveUri(Context context, Uri uri) {

        // Only tree URIs are resolved through DocumentInfo; any other URI is returned unchanged.
        if (isTreeUri(uri)) {
            return DocumentInfo.fromTreeUri(context, uri).getUri();
        }

        return uri;
    }

    public static boolean isChildDocument(
            ContentResolver resolver,
            Uri parent,
            Uri child) throws FileNotFoundException {

        // A null URI on either side or differing authorities give false without asking any
        // provider.
        if (!(parent == null || child == null || !Objects.equals(parent.getAuthority(), child.getAuthority()))) {
            // From Q the platform check is used and may throw FileNotFoundException; earlier
            // versions use the legacy call, which reports failures as false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                return DocumentsContract.isChildDocument(resolver, parent, child);
            return isChildDocumentLegacy(resolver, parent, child);
        }

        return false;
    }
}
