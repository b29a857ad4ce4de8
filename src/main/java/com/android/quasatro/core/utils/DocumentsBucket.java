/*
 * Keeps a SQLite index of documents reached through Storage Access Framework URIs, with one table
 * per bucket name in a shared database file and one cached instance per bucket. Each scan of a URI
 * runs in a transaction: rows under that document are deleted first, then each scanned row is
 * inserted with replace-on-conflict, and the transaction is committed or rolled back. Stored rows
 * are read back through queryCursor with a mapper that gets each row's _data URI. A unique
 * WorkManager job, triggered by changes under the external storage documents provider, runs
 * IndexDocumentWorker. The worker indexes readable .qcm files into the default bucket and then
 * schedules itself again.
 */
package com.android.quasatro.core.utils;

import database.DatabaseConnection;
import database.DatabaseHelper;

import sqlite.TableUtils;

import promise.Promise;

import app.util.DocumentFileUtils;
import app.util.PermissionUtils;
import app.util.TaskPromise;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.quasatro.core.engines.Quasatro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import functions.Predicate;

public class DocumentsBucket  {

    private final Context context;
    private String bucketName;
    DatabaseConnection dbHelper;
    SQLiteDatabase database;

    /**
     * Column order matters: insertDocumentRow and the scan callbacks read these by index, so 0 is
     * the document id and 5 is the size.
     */
    public static final String[] PROJECTION = new String[] {
            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
            DocumentsContract.Document.COLUMN_MIME_TYPE,
            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS,
            DocumentsContract.Document.COLUMN_SIZE
    };

    /**
     * Bucket name to instance. getInstance reads and writes it under a lock on the map itself.
     */
    private final static HashMap<String, DocumentsBucket> INSTANCES = new HashMap<>();

    public static DocumentsBucket getDefaultInstance(Context context){
        return getInstance(context, null);
    }

    /**
     * A null name maps to "DEFAULT". The first caller's context is kept by the cached instance for
     * every later caller of that bucket.
     */
    public static DocumentsBucket getInstance(Context context, String bucketName){

        if(bucketName == null)
            bucketName = "DEFAULT";

        synchronized (INSTANCES) {
            DocumentsBucket instance = INSTANCES.get(bucketName);
            if(instance == null) {
                instance = new DocumentsBucket(context, bucketName);
                INSTANCES.put(bucketName, instance);
            }

            return instance;
        }
    }

    private  DocumentsBucket(final Context context, String bucketName) {
        this.context = context;
        this.bucketName = bucketName;
        initDatabase(context, bucketName);

        // LiveData.observeForever must be called on the main thread, hence the post to the main
        // looper.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                LiveData<List<WorkInfo>> data = WorkManager.getInstance(context).getWorkInfosForUniqueWorkLiveData("DocumentScanner");

                data.observeForever(new Observer<List<WorkInfo>>() {
                    @Override
                    public void onChanged(List<WorkInfo> workInfos) {
                        // Schedules a scan only when no work exists yet under the unique name
                        // "DocumentScanner". The observer then removes itself, so this check runs
                        // once per instance.
                        if(workInfos.isEmpty())
                            enqueueScan(context);
                        data.removeObserver(this);
                    }
                });

            }
        });

    }
    public static boolean hasInstance(String namespace) {
        return INSTANCES.containsKey(namespace == null ? ("DEFAULT") : namespace);
    }

    /**
     * Scans the URIs live with indexing on, so each row the mapper keeps (or every row, with a
     * null mapper) is also stored, and the mapped results are returned.
     */
    public List queryUris(DocumentScanner.CursorMapper mapper, boolean recursive, Uri... uris) {
        return queryDocuments(PROJECTION,mapper, recursive,true, uris);
    }

    public boolean removeByData(Uri data){
        SQLiteDatabase database = getDatabase();
        // Matches the stored _data string exactly, so the same document written as a different URI
        // string is not removed.
        int count = database.delete(getTableName(), "_data = ? ", new String[]{data.toString()});
        return count > 0;
    }

    public int deleteDocumentsByUri(Uri uri) {
        return deleteRows(uri, true);
    }

    /**
     * Deletes rows whose document_id has the escaped id, a slash, and then a slash-free segment
     * followed by a dot. For id "primary:Docs", "primary:Docs/a.qcm" matches, but
     * "primary:Docs/sub/a.qcm" does not, because "sub" has no dot before the next slash.
     */
    private int deleteRows(Uri uri, boolean noReEscape) {
        SQLiteDatabase database =getDatabase();

        int count;
        String documentId = escapeRegex(getDocumentId(uri));

        // With noReEscape true, the row whose _data equals the URI itself is also deleted.
        if(noReEscape)
            count = database.delete(getTableName(),"_data = ? OR document_id REGEXP ?",new String[]{uri.toString(),documentId + "/([^/]*)\\..*$"});
        else
            count = database.delete(getTableName(), "document_id REGEXP ?", new String[]{documentId + "/([^/]*)\\..*$"});

        return count;
    }

    public int deleteAll() {
        SQLiteDatabase database = getDatabase();
        int count = database.delete(getTableName(), null, null);
        return count;
    }

    public List listDocuments(boolean recursive, Uri uri) {
        return listDocumentsFiltered(recursive, uri, null);
    }

    public List listDocumentsFiltered(boolean recursive, Uri uri, final Predicate filter){
        return indexUris(filter, recursive, uri);
    }

    /**
     * Holds this instance's lock for the whole call. Each URI is scanned in its own transaction,
     * tree URIs are turned into document URIs, and rows that pass filter are inserted. The
     * returned list holds the insert results, which are row ids.
     */
    public List indexUris(final Predicate<Pair<Cursor,Uri>> filter, boolean recursive, Uri... uris) {
        List<Long> mapperRet = new ArrayList<>();

        synchronized(this) {

            SQLiteDatabase database = getDatabase();

            for (final Uri uri : uris) {

                long timestamp;

                try {
                    // prepareDocumentScan begins the transaction and clears old rows, which
                    // commitIndexing or abortIndexing must then close.
                    timestamp = prepareDocumentScan(database, uri);
                    DocumentScanner.scanWithCallback(context, PROJECTION, new DocumentScanner.CursorCallback() {
                        Long lid;
                        @Override
                        public void onCursor(Cursor cursor, Uri source) {

                            // Column 0 is the child's document id, which makes a document URI
                            // under the tree's grant so that _data points at the file, not the
                            // tree.
                            if (DocumentFileUtils.isTreeUri(source))
                                source = DocumentsContract.buildDocumentUriUsingTree(source, cursor.getString(0));

                            if (filter == null || filter.apply(new Pair<>(cursor, source))) {
                                mapperRet.add(lid = insertDocumentRow(database, cursor, source));
                            }
                        }
                    }, uri, recursive, true);
                    commitIndexing(database, uri, timestamp);
                }catch (Exception e){
                    abortIndexing(database, uri);
                    throw e;
                }
            }
        }

        return mapperRet;
    }

    public List queryCursor(DocumentScanner.CursorMapper mapper, boolean propagateError, String[] projection,
                                     String selection, String[] selectionArgs) {
        return queryCursorWithOptions(mapper, propagateError, projection, selection, selectionArgs, null, null, null, null);
    }

    /**
     * Runs the query on this bucket's table and collects each non-null mapper result. A null
     * mapper returns an empty list without querying.
     */
    public List queryCursorWithOptions(DocumentScanner.CursorMapper mapper, boolean propagateError, String[] projection,String selection, String[] selectionArgs, String groupBy, String having, String sortBy, String limit) {

        List list = new ArrayList<>();

        if(mapper == null)
            return list;

        List projectionList = Arrays.asList(projection);
        // The mapper needs each row's _data, so it is appended when missing. Example: projection
        // {"document_id"} becomes {"document_id", "_data"} and ddi is 1.
        int ddi = projectionList.indexOf("_data");
        if(ddi < 0){
            ddi = (projectionList =new ArrayList(projectionList)).size();
            ((List<String>)projectionList).add("_data");
        }

        SQLiteDatabase database = getDatabase();
        Cursor cursor = database.query(getTableName(),
                (String[]) projectionList.toArray(new String[projectionList.size()]),
                selection,
                selectionArgs,groupBy,having,sortBy,limit);

        try {
        while (cursor.moveToNext()) {
            String data = cursor.getString(ddi);

            try {
                Object tmp = mapper.map(cursor, data != null ? Uri.parse(data) : null);
                if (tmp != null)
                    list.add(tmp);
            } catch (Exception e) {
                // With propagateError, the first mapper failure ends the loop as a
                // RuntimeException. Otherwise it is printed and that row is skipped.
                if(propagateError)
                    throw new RuntimeException(e);

                e.printStackTrace();
            }
        }

        } finally {
        // The cursor is closed on both the normal path and the error path.
        if(!cursor.isClosed())
            cursor.close();
        }

        return list;
    }

    /**
     * Reads the cursor by position, so the cursor must follow PROJECTION order.
     * Replace-on-conflict on the document_id key makes a rescanned document overwrite its old row.
     */
    private long insertDocumentRow(SQLiteDatabase database,  Cursor cursor, Uri data) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(DocumentsContract.Document.COLUMN_DOCUMENT_ID, cursor.getString(0));
        contentValues.put(DocumentsContract.Document.COLUMN_MIME_TYPE, cursor.getString(1));
        contentValues.put(DocumentsContract.Document.COLUMN_DISPLAY_NAME, cursor.getString(2));
        contentValues.put(DocumentsContract.Document.COLUMN_LAST_MODIFIED, cursor.getLong(3));
        contentValues.put(DocumentsContract.Document.COLUMN_FLAGS, cursor.getInt(4));
        contentValues.put(DocumentsContract.Document.COLUMN_SIZE, cursor.getLong(5));
        contentValues.put("_indexed_at", System.currentTimeMillis());
        contentValues.put("_data", data.toString());
        return database.insertWithOnConflict(getTableName(), null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }


    /**
     * With index set, a scan listener wraps each directory scan in a transaction, and the mapper
     * is wrapped so scanned rows are also stored. The caller's results are returned unchanged.
     */
    private List queryDocuments(String[] projection, DocumentScanner.CursorMapper mapper, boolean recursive, boolean index, Uri... dirs) {
        DocumentScanner.ScanBuilder builder = DocumentScanner.newBuilder(context).setColumns(projection).setMapper(mapper).setRecursive(recursive);

        if(index){
            synchronized (this) {
                final SQLiteDatabase database = getDatabase();

                builder.setScanListener(new DocumentScanner.ScanListener() {
                    long timestamp = 0;

                    @Override
                    public void onScanStart(Uri uri) {
                        // The timestamp is reset for each URI, because the same listener serves
                        // every directory in dirs.
                        timestamp = prepareDocumentScan(database, uri);
                    }

                    @Override
                    public void onScanError(Uri uri, Throwable t) {
                        abortIndexing(database, uri);
                    }

                    @Override
                    public void onScanEnd(Uri uri) {
                        commitIndexing(database, uri, timestamp);
                    }
                });

                builder.setMapper(new DocumentScanner.CursorMapper() {
                    @Override
                    public Object map(Cursor cursor, Uri source) {
                        Object mapperRet = null;

                        if (mapper != null)
                            mapperRet = mapper.map(cursor, source);

                        // Rows are stored when the caller's mapper keeps them, or always when
                        // there is no mapper.
                        if(mapperRet != null || mapper == null)
                            insertDocumentRow(database, cursor, source);

                        return mapperRet;
                    }
                });
            }
        }


        List list = builder.scan(dirs);

        return list;
    }

    private void abortIndexing(SQLiteDatabase database, Uri uri) {
        endTransaction(database, false);
    }

    /**
     * Starts a transaction that a later commitIndexing or abortIndexing on the same database must
     * end.
     */
    private long prepareDocumentScan(SQLiteDatabase database, Uri uri) {
        database.beginTransaction();
        // drops the entries previously indexed under this document
        database.delete(getTableName(), "document_id REGEXP ?", new String[]{escapeRegex(getDocumentId(uri)) + "/([^/]*)\\..*$"});
        long timestamp = System.currentTimeMillis();
        return timestamp;
    }

    /**
     * Puts a backslash before each regex metacharacter, so "a.b" becomes "a\.b" and dots in ids
     * match literally.
     */
    private static String escapeRegex(String s) {
        if (s == null)
            return null;
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if ("\\.^$*+?()[]{}|".indexOf(c) >= 0)
                sb.append('\\');
            sb.append(c);
        }
        return sb.toString();
    }

    private void commitIndexing(SQLiteDatabase database,Uri uri, long timestamp) {
        endTransaction(database, true);
    }

    /**
     * Does nothing on a closed database or outside a transaction, so a second end or an end after
     * an error leaves no exception.
     */
    private void endTransaction(SQLiteDatabase database, boolean successful) {

        if(database.isOpen() && database.inTransaction()){
            if(successful)
                database.setTransactionSuccessful();

            database.endTransaction();
        }
    }


    /**
     * Every bucket shares the database file "document_bucket" at version 1 and keeps its own
     * DOCUMENT_<bucket> table.
     */
    private  void initDatabase(Context context, String bucketName){
        dbHelper = DatabaseHelper.create(context,"document_bucket",1, new DatabaseHelper.Callback() {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL("CREATE TABLE "+getTableName()+" (document_id VARCHAR PRIMARY KEY, mime_type VARCHAR, _display_name VARCHAR, last_modified INTEGER, flags INTEGER, _size, summary VARCHAR, icon INTEGER, _data VARCHAR, _indexed_at INTEGER)");

                // onCreate fires only when the file is first created, so only the bucket opening
                // it first gets its table here.
                enqueueScan(context);
            }

            @Override
            public void onOpen(SQLiteDatabase sqLiteDatabase) {

            }

            @Override
            public boolean onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

                return false;
            }

            @Override
            public void onConfigure(SQLiteDatabase sqLiteDatabase) {

            }

            @Override
            public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

            }
        });


        if(bucketName != null){
            SQLiteDatabase database = getDatabase();

            // Creates the table for buckets opened after the file already existed.
            if(!TableUtils.tableExists(database, getTableName()))
                database.execSQL("CREATE TABLE "+getTableName()+" (document_id VARCHAR PRIMARY KEY, mime_type VARCHAR, _display_name VARCHAR, last_modified INTEGER, flags INTEGER, _size, summary VARCHAR, icon INTEGER, _data VARCHAR, _indexed_at INTEGER)");

            // The connection is closed after setup. getDatabase reopens it on demand because it
            // checks isOpen.
            database.close();
        }

    }

    /**
     * The worker runs when content under the external storage documents provider changes,
     * including descendants. REPLACE keeps at most one pending request under this name.
     */
    private static void enqueueScan(Context context) {

        Uri baseUri = Uri.parse("content://com.android.externalstorage.documents");
        Constraints.Builder constraints = new Constraints.Builder();
        constraints.addContentUriTrigger(baseUri,true);
        OneTimeWorkRequest.Builder builder = (OneTimeWorkRequest.Builder) new OneTimeWorkRequest.Builder(IndexDocumentWorker.class)
                .setConstraints(constraints.build());

        OneTimeWorkRequest request = builder.build();
        WorkManager workManager = WorkManager.getInstance(context);
        workManager.enqueueUniqueWork("DocumentScanner", ExistingWorkPolicy.REPLACE, request);

    }

    /**
     * Opens the database lazily and reopens it after any close. Synchronized so concurrent callers
     * share one connection.
     */
    private synchronized SQLiteDatabase getDatabase() {

        if(database == null || !database.isOpen())
            database = dbHelper.getWritableDatabase();

        return database;
    }

    private String getTableName() {
        return "DOCUMENT_"+bucketName;
    }

    /**
     * Tree URIs yield the tree's root document id and other URIs their own document id. Null gives
     * null.
     */
    public static String getDocumentId(Uri uri) {
        if(uri == null)
            return null;

        return DocumentsContract.isTreeUri(uri) ?
                DocumentsContract.getTreeDocumentId(uri) :
                DocumentsContract.getDocumentId(uri);
    }


    /**
     * Content-triggered worker that indexes changed .qcm documents into the default bucket.
     */
    public static class IndexDocumentWorker extends ListenableWorker {

        public IndexDocumentWorker(@NonNull Context context, @NonNull WorkerParameters params) {
            super(context, params);
        }

        /**
         * Accepts only display names (column 2) ending in ".qcm", matched case-sensitively, that
         * Quasatro.read also parses without throwing.
         */
        private static boolean isQcmDocument(Pair<Cursor,Uri> state){
            try {
                if (state.first.getString(2).endsWith(".qcm")) {
                    Quasatro.read(state.second.toString());
                    return true;
                }
            }catch (Exception e){
                // unreadable documents are not indexed
            }
            return false;
        }

        /**
         * Keeps only triggered URIs the app still holds a persisted permission for, and does
         * nothing when none remain.
         */
        private Void indexTriggeredUris() {
            List<Uri> reachableUriToScan =
                    new ArrayList<>();

            for (Uri u : getTriggeredContentUris()) {
                if (PermissionUtils.hasPersistedPermission(getApplicationContext(), u))
                    reachableUriToScan.add(u);
            }

            if(!reachableUriToScan.isEmpty()){
                // Indexes non-recursively, so only the triggered documents themselves are
                // rescanned, through the default bucket.
                DocumentsBucket.getDefaultInstance(getApplicationContext()).indexUris(state -> isQcmDocument(state),false,reachableUriToScan.toArray(new Uri[reachableUriToScan.size()]));
            }

            return null;
        }


        @NonNull
        @Override
        public ListenableFuture startWork() {

            final SettableFuture future = SettableFuture.create();

            // The indexing runs through TaskPromise rather than in startWork itself. Errors are
            // only printed.
            TaskPromise.runCallable(this::indexTriggeredUris)
                    .catchError(obj -> {
                        ((Throwable) obj).printStackTrace();
                    })
                    .onComplete(res -> onIndexDone(future, (Promise.PromiseResult) res));

            return future;
        }

        /**
         * Content-URI triggers fire for one run of a one-time request, so the job schedules itself
         * again. It reports success without looking at res.
         */
        private void onIndexDone(SettableFuture future, Promise.PromiseResult res) {
            enqueueScan(getApplicationContext());
            future.set(Result.success());

        }

    }
}
