package app.util2;

import android.app.Activity;
import android.view.Surface;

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

        int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
        // Rotation 90 or 270 locks to landscape, and any other rotation locks to portrait.
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            ScreenUtils.setLandscape(context);
        } else {
            ScreenUtils.setPortrait(context);
        }

        // Keeps the request from before the lock so restoreOrientation can reapply it.
        savedOrientation = last;

        return last;
    }


}
