package app.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

/**
 * The storage helpers of FileUtils2, plus a readability check on documents.
 */
public abstract class StorageUtils extends FileUtils2 {

    /**
     * The document (or the root of the tree) answers a query for its name.
     */
    public static boolean isReadableDocument(Context context, Uri uri) {
        if (uri == null)
            return false;
        Uri document = uri;
        if (DocumentsContract.isTreeUri(uri) && !DocumentsContract.isDocumentUri(context, uri))
            document = DocumentsContract.buildDocumentUriUsingTree(uri, DocumentsContract.getTreeDocumentId(uri));
        try (Cursor cursor = context.getContentResolver().query(document,
                new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
