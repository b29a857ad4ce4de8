/*
 * Lists documents from a storage provider through ContentResolver queries, optionally descending
 * into subdirectories, and either streams each row to a callback or maps rows into a list.
 * ScanBuilder gathers the columns, mapper, listener, recursion and error option, and scan hands
 * them to collect, which wraps the mapper in a callback and runs it through scanWithCallback and
 * scanRecursive. scanRecursive queries through queryAuto and, for each directory row, issues a
 * nested query that reuses the same callback. containsName is a separate one-level lookup by
 * display name. Each query closes its cursor in a finally block.
 */
package com.android.quasatro.core.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import common.DocumentUris;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public abstract class DocumentScanner {

    /**
     * Default columns, also used by ScanBuilder.setColumns for null or empty input. Descending
     * into directories needs both the MIME type and document ID columns.
     */
    public static final String[] DEFAULT_PROJECTION =  new String[]{
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE
    };

    /**
     * Bit flag read by withOptions; when set, mapper failures and per-URI scan failures are
     * rethrown instead of only being logged or reported to the listener.
     */
    public static final int OPTION_THROW_ON_ERROR = 1;

    public static final int DEFAULT_OPTIONS = 0;

    /**
     * Called by collect once per root URI: onScanStart before the scan, then onScanEnd if it
     * finishes, or onScanError if it throws.
     */
    public interface ScanListener{
        void onScanStart(Uri uri);
        void onScanError(Uri uri, Throwable error);
        void onScanEnd(Uri uri);
    }

    /**
     * Gets the cursor already positioned on the current row plus the URI that was queried; the
     * cursor is closed once the query ends, so it must not be kept.
     */
    public interface CursorCallback{
        void onCursor(Cursor cursor, Uri baseUri);
    }

    /**
     * Returns one result per row; collect drops null results.
     */
    public interface CursorMapper<T>{
        T map(Cursor cursor, Uri baseUri);
    }


    /**
     * Runs one query and passes each row to callback. Any exception is logged and rethrown to the
     * caller. The cursor is always closed. With a null
     * callback the query still runs but no rows are read.
     */
    private static void query(ContentResolver resolver, String[] projection,
                              CursorCallback callback, Uri uri){

        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, projection, null, null, null);

            // resolver.query can return null, in which case no rows are read and nothing is
            // closed.
            if(callback != null && cursor != null){
                while (cursor.moveToNext()){
                    callback.onCursor(cursor, uri);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.w("DocumentScanner", "Failed query: "+e);
            // Only unchecked exceptions can reach here, so the rethrow needs no throws clause.
            throw e;
        }finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
    }

    private static void queryTreeChildren(ContentResolver resolver, String[] projection,
                                         CursorCallback callback, Uri treeUri){
        query(resolver, projection, callback, DocumentsContract.buildChildDocumentsUriUsingTree(
                treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
    }

    /**
     * Tree URIs are expanded to the children of their root document; any other URI, such as a
     * child-documents URI, is queried as given.
     */
    private static void queryAuto(ContentResolver resolver, String[] projection,
                                 CursorCallback callback, Uri uri){
        if(DocumentsContract.isTreeUri(uri)) {
            queryTreeChildren(resolver, projection, callback, uri);
        }
        else query(resolver, projection, callback, uri);
    }

    /**
     * The wrapping callback passes itself as the callback for nested queries, so the descent depth
     * follows directory nesting through recursion on the call stack. A null callback becomes a
     * null query callback, so the top query runs but no rows are read.
     */
    private static void scanRecursive(ContentResolver resolver, String[] projection,
                                      CursorCallback callback, final Uri uri,
                                      final boolean recursive, final boolean onlyFilesCallback){


        // Directories are descended into when recursive; they reach the callback only if onlyFilesCallback is false
        queryAuto(resolver, projection, callback != null? new CursorCallback() {
            @Override
            public void onCursor(Cursor cursor, Uri cursorUri) {
                int mimeTypeIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_MIME_TYPE);
                int documentIdIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_DOCUMENT_ID);

                // A row counts as a directory only if both the MIME type and document ID columns
                // were projected; otherwise it goes to the callback like a file and is not
                // descended into.
                if(mimeTypeIndex >= 0 && documentIdIndex >= 0 && recursive &&
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(mimeTypeIndex))){

                    if(!onlyFilesCallback){
                        callback.onCursor(cursor, cursorUri);
                    }

                    String documentId = cursor.getString(documentIdIndex);

                    Uri childUri;

                    // Checks the root uri, not cursorUri. Under a tree root the child URI stays
                    // inside that tree; otherwise a new tree URI is built from the root's
                    // authority with the directory's ID as its root.
                    if(DocumentUris.isTreeUri(uri)){
                        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
                        childUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                                documentUri, DocumentsContract.getDocumentId(documentUri)
                        );
                    }
                    else childUri = DocumentsContract.buildChildDocumentsUriUsingTree(
                            DocumentsContract.buildTreeDocumentUri(uri.getAuthority(),
                                    documentId),
                            documentId
                    );
                    // Uses query rather than queryAuto because childUri already lists children;
                    // rows found here arrive with childUri as their cursorUri.
                    query(resolver, projection, this, childUri);
                }
                else  callback.onCursor(cursor, cursorUri);
            }
        }: null, uri);

    }


    /**
     * Checks only the direct children for an exact, case-sensitive match on display name;
     * Objects.equals lets a null name match a row whose name is null. Any exception during the
     * query is logged and yields false.
     */
    public static boolean containsName(ContentResolver resolver,
                                       Uri uri, String displayName){

        if(DocumentsContract.isTreeUri(uri)){
            uri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract
                    .getTreeDocumentId(uri));
        }

        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID}, null,
                    null, null);

            while (cursor.moveToNext()){
                if(Objects.equals(displayName, cursor.getString(0))) {
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.w("DocumentScanner", "Failed query: "+e);
        }finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();

            }
        }
        return false;
    }

    public static class ScanBuilder{

        Context context;
        CursorMapper mapper;
        ScanListener listener;
        String[] projection = DEFAULT_PROJECTION;
        boolean throwOnError, recursive;

        /**
         * Package-private; callers obtain a builder through newBuilder or create.
         */
        ScanBuilder(Context context){
            this.context = context;
        }

        public ScanBuilder setMapper(CursorMapper mapper) {
            this.mapper = mapper;
            return this;
        }

        public ScanBuilder setScanListener(ScanListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Null or empty input restores DEFAULT_PROJECTION. The document ID column is appended when
         * missing: setColumns(COLUMN_DISPLAY_NAME) gives [COLUMN_DISPLAY_NAME,
         * COLUMN_DOCUMENT_ID]. Leaving out the MIME type column stops recursive scans from
         * descending.
         */
        public ScanBuilder setColumns(String...projection) {
            this.projection = projection == null || projection.length <= 0?
                    DEFAULT_PROJECTION: projection;

            for (String column:this.projection){
                if(DocumentsContract.Document.COLUMN_DOCUMENT_ID.equals(column)){
                    return this;
                }
            }

            List<String> newColumns = new ArrayList<>(Arrays.asList(this.projection));
            newColumns.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
            this.projection = newColumns.toArray(new String[0]);
            return this;
        }

        public ScanBuilder setRecursive(boolean recursive) {
            this.recursive = recursive;
            return this;
        }

        public ScanBuilder recursive(boolean recursive) {
            return setRecursive(recursive);
        }

        /**
         * Only the OPTION_THROW_ON_ERROR bit is read; withOptions(DEFAULT_OPTIONS) turns throwing
         * off again.
         */
        public ScanBuilder withOptions(int options) {
            this.throwOnError = (options & OPTION_THROW_ON_ERROR) != 0;
            return this;
        }

        /**
         * Returns an empty list when no URIs or no mapper are given.
         */
        public List scan(Uri...uris){
            return collect(context, throwOnError,
                    projection, mapper, listener, recursive, uris
            );
        }
    }

    public static ScanBuilder create(Context context, CursorMapper mapper){
        ScanBuilder builder = newBuilder(context);
        builder.setMapper(mapper);
        return builder;
    }

    public static ScanBuilder newBuilder(Context context){
        return new ScanBuilder(context);
    }


    /**
     * The projection is passed on unchanged, so it must include the MIME type and document ID
     * columns for descent to happen.
     */
    public static void scanWithCallback(Context context, String[] projection,
                                       CursorCallback callback, Uri uri, boolean recursive, boolean onlyFilesCallback){

        ContentResolver resolver = context.getContentResolver();
        scanRecursive(resolver, projection, callback, uri, recursive, onlyFilesCallback);
    }

    private static List collect(Context context, boolean throwOnError, String[] projection,
                                CursorMapper mapper, ScanListener listener,
                                final boolean recursive, Uri...uris){
        final List results = new ArrayList<>();

        if(uris != null && uris.length != 0 && mapper != null
                && projection != null && projection.length != 0) {

            final CursorMapper mapper0 = mapper;

            // Nested roots are pruned only for recursive scans with more than one root.
            if(recursive && uris.length > 1){
                uris = DocumentUris.removeNestedUris(uris);
            }

            // Each root is scanned on its own; a failure moves on to the next root unless
            // throwOnError is set.
            for (Uri uri : uris){
                try {
                    if(listener != null) listener.onScanStart(uri);
                    scanWithCallback(context, projection,
                            new CursorCallback() {
                                @Override
                                public void onCursor(Cursor cursor,
                                                     Uri cursorUri) {
                                    try {
                                        // Tree query rows are rewritten to that document's own
                                        // URI, so the mapper receives the document URI built from
                                        // the tree URI and the row's ID rather than the listing
                                        // URI.
                                        if (DocumentsContract.isTreeUri(cursorUri)) {
                                            int documentIdIndex = cursor.getColumnIndex(
                                                    DocumentsContract.Document.COLUMN_DOCUMENT_ID
                                            );

                                            if (documentIdIndex >= 0) {
                                                cursorUri = DocumentsContract.buildDocumentUriUsingTree(
                                                        cursorUri, cursor.getString(documentIdIndex));
                                            }
                                        }


                                        Object obj = mapper0.map(cursor, cursorUri);
                                        if (obj != null) {
                                            results.add(obj);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        // With throwOnError the exception leaves through query,
                                        // which logs and rethrows it, reaches the per-root catch,
                                        // goes to onScanError and is rethrown to the caller;
                                        // otherwise the row is skipped and the scan continues.
                                        if (throwOnError) throw e;
                                    }
                                }
                            }, uri, recursive, true);
                    if(listener != null) listener.onScanEnd(uri);
                } catch (Exception e) {
                    if(listener != null) listener.onScanError(uri, e);
                    if(throwOnError) throw e;
                }

            }
        }
        return results;
    }

}
