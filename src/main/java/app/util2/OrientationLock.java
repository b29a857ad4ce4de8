package app.util2;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public abstract class OrientationLock {
    private static final int NOTHING_SAVED = Integer.MIN_VALUE;

    public static int savedOrientation = NOTHING_SAVED;

    public static void restoreOrientation(Activity context) {
        // NOTHING_SAVED means nothing is saved, so a repeated restore does nothing until the next lock.
        if (savedOrientation != NOTHING_SAVED) {
            context.setRequestedOrientation(savedOrientation);
            savedOrientation = NOTHING_SAVED;
        }
    }

    public static int lockOrientation(Activity context) {
        int last = context.getRequestedOrientation();

        // Locks to the orientation the screen has now.
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        // Keeps the request from before the lock so restoreOrientation can reapply it.
        savedOrientation = last;

        return last;
    }


}
