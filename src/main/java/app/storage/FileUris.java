package app.storage;

import android.net.Uri;

import java.io.File;

import app.core.QuasatroApp;

/**
 * Uris of local files that another app may be granted access to.
 */
public final class FileUris {
    private FileUris() {
    }

    /**
     * The content uri of the app's file provider for that file.
     */
    public static Uri toContentUri(File file) {
        return QuasatroApp.getFileUri(file);
    }
}
