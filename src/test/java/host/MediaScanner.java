package host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

/**
 * Stands in for the device's media scanner, which Robolectric does not run: as on a device, each path handed to
 * MediaScannerConnection.scanFile is reported back to the caller's listener, on another thread (Robolectric's own
 * shadow only records the paths). src/test/resources/robolectric.properties gives it to every test. {@link #install()} adds
 * the media store's scan call (MediaStore.scanFile), which a device's documents provider makes for each document it
 * creates, renames or deletes.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        // A device reports on the scanner's own thread, once the call has returned.
        if (callback != null && paths != null)
            new Thread(() -> {
                for (String path : paths)
                    callback.onScanCompleted(path, null);
            }).start();
    }

    public static void install() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Store store = new Store();
        store.attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
    }

    /** The media store as far as its scan call goes: a file that exists gets a media uri, a missing one none. */
    static class Store extends ContentProvider {
        long scanned;

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"scan_file".equals(method))
                return null;
            Bundle out = new Bundle();
            if (arg != null && new File(arg).exists())
                out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY, ++scanned));
            return out;
        }

        @Override
        public Bundle call(String authority, String method, String arg, Bundle extras) {
            return call(method, arg, extras);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
