package host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for the device's media scanner, which Robolectric does not run: as on a device, each path handed to
 * MediaScannerConnection.scanFile is reported back to the caller's listener, on another thread (Robolectric's own
 * shadow only records the paths). src/test/resources/robolectric.properties gives it to every test.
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
}
