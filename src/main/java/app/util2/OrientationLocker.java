/*
 * Locks an Android activity's requested orientation to the current screen orientation and later
 * puts back the request it replaced. A static map keeps one locker per activity: lock creates,
 * stores and applies one, and unlock removes it and restores.
 */
package app.util2;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.util.HashMap;

public class OrientationLocker {
    Activity activity;
    int savedOrientation = -1;
    boolean locked = false;

    public OrientationLocker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Holds at most one locker per activity. A lock while already locked keeps the earlier entry.
     */
    static final HashMap lockers = new HashMap();

    public static final boolean unlock(Activity activity) {
        if (activity == null)
            return false;

        // Removing before restoring makes a second unlock find nothing and return false.
        OrientationLocker locker = (OrientationLocker) lockers.remove(activity);
        if (locker != null) {

            locker.restoreOrientation();
            return true;
        }


        return false;
    }

    public static final int lock(Activity activity)
    {
        OrientationLocker locker = (OrientationLocker) lockers.get(activity);
        // An already locked entry returns its saved request, so LOCKED is never saved as the
        // earlier value.
        if (locker != null && locker.locked)
            return locker.savedOrientation;
        locker = new OrientationLocker(activity);
        lockers.put(activity,locker);
        return locker.applyLock();
    }


    public void restoreOrientation() {
        if (activity == null)
            return;
        activity.setRequestedOrientation(savedOrientation);
        // Resetting to the initial state lets a later applyLock on this instance save afresh.
        savedOrientation = -1;
        locked = false;
    }

    public int applyLock() {
        if (activity == null)
            return savedOrientation;

        int last = activity.getRequestedOrientation();

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        savedOrientation = last;
        locked = true;
        return last;
    }


}
