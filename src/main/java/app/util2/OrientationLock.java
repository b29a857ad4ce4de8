/*
 * Fixes an activity to its current physical rotation. The prior requested orientation is kept in
 * one static field, shared by all activities, for restoreOrientation to put back.
 */
package app.util2;

import android.app.Activity;
import android.view.Surface;

public abstract class OrientationLock {
    public static int savedOrientation = 1;

    public static void restoreOrientation(Activity context) {
        // Zero marks that nothing is saved. Restoring clears the field, so a second call does
        // nothing until lockOrientation runs again.
        if (savedOrientation != 0) {
            context.setRequestedOrientation(savedOrientation);
            savedOrientation = 0;
        }
    }

    public static int lockOrientation(Activity context) {
        int last = context.getRequestedOrientation();

        int rotation = context.getWindowManager().getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            ScreenUtils.setLandscape(context);
        } else {
            ScreenUtils.setPortrait(context);
        }

        savedOrientation = last;

        return last;
    }


}
