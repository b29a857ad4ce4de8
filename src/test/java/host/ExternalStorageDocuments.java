package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.android.internal.content.FileSystemProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stands in for the device's external storage documents provider (authority com.android.externalstorage.documents),
 * which Robolectric does not have: document ids "primary:<path>" name the files under the primary external storage,
 * as on a device. Install it with {@link #install()} once the application runs.
 */
public class ExternalStorageDocuments extends FileSystemProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    public static void install() {
        // A device lists it among the documents providers (DocumentsContract.isDocumentUri asks the package manager).
        ComponentName component = new ComponentName("com.android.externalstorage", ExternalStorageDocuments.class.getName());
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ProviderInfo info = packages.addProviderIfNotPresent(component);
        packages.addIntentFilterForProvider(component, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        ExternalStorageDocuments provider = new ExternalStorageDocuments();
        provider.attachInfo(RuntimeEnvironment.getApplication(), info);
        Front front = new Front(provider);
        front.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(AUTHORITY, front);
        MediaScanner.install();
    }

    /**
     * What the resolver reaches: Robolectric's resolver calls the older query form, which a DocumentsProvider refuses
     * (a device's resolver calls the newer one), so the calls are handed on in the forms that the provider answers.
     */
    static class Front extends ContentProvider {
        final ExternalStorageDocuments documents;

        Front(ExternalStorageDocuments documents) {
            this.documents = documents;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return documents.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
            return documents.query(uri, projection, queryArgs, signal);
        }

        @Override
        public String getType(Uri uri) {
            return documents.getType(uri);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override
        public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            return documents.openAssetFile(uri, mode);
        }

        @Override
        public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
            return documents.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override
        public Bundle call(String authority, String method, String arg, Bundle extras) {
            return documents.call(method, arg, extras);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return documents.insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return documents.delete(uri, selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return documents.update(uri, values, selection, selectionArgs);
        }
    }

    @Override
    public boolean onCreate() {
        onCreate(new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                DocumentsContract.Document.COLUMN_FLAGS, DocumentsContract.Document.COLUMN_SIZE});
        return true;
    }

    // A device's provider also has the media store scan a file written through it, once closed; here it is opened plainly.
    @Override
    public ParcelFileDescriptor openDocument(String docId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(getFileForDocId(docId, true), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    protected void onDocIdChanged(String docId) {
    }

    @Override
    protected void onDocIdDeleted(String docId) {
    }

    static File root() {
        return Environment.getExternalStorageDirectory();
    }

    @Override
    protected File getFileForDocId(String docId, boolean visible) throws FileNotFoundException {
        int colon = docId.indexOf(':');
        if (colon < 0 || !"primary".equals(docId.substring(0, colon)))
            throw new FileNotFoundException("No root for " + docId);
        File file = new File(root(), docId.substring(colon + 1));
        // As on a device, a document names a file that exists.
        if (!file.exists())
            throw new FileNotFoundException("Missing file for " + docId + " at " + file);
        return file;
    }

    @Override
    protected String getDocIdForFile(File file) throws FileNotFoundException {
        String rootPath = root().getAbsolutePath();
        String path = file.getAbsolutePath();
        if (!path.startsWith(rootPath))
            throw new FileNotFoundException("Not on the primary storage: " + file);
        return "primary:" + path.substring(rootPath.length()).replaceFirst("^/", "");
    }

    @Override
    protected Uri buildNotificationUri(String docId) {
        return DocumentsContract.buildChildDocumentsUri(AUTHORITY, docId);
    }

    @Override
    public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[]{DocumentsContract.Root.COLUMN_ROOT_ID, DocumentsContract.Root.COLUMN_DOCUMENT_ID});
        cursor.newRow().add(DocumentsContract.Root.COLUMN_ROOT_ID, "primary").add(DocumentsContract.Root.COLUMN_DOCUMENT_ID, "primary:");
        return cursor;
    }
}
