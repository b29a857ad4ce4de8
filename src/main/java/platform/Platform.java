package platform;

import android.os.Looper;

/**
 * Facts about the runtime the code runs on.
 */
public final class Platform {
    private Platform() {
    }

    /**
     * Whether an Android main looper exists (false on a plain JVM).
     */
    public static boolean hasMainLooper() {
        try {
            return Looper.getMainLooper() != null;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }
}
