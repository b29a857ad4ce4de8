package istat.android.base.tools;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stands in for istat.android.base's FixScreen: locks an activity in its current orientation while
 * work runs, then gives the previous setting back.
 */
public final class FixScreen {
    private static final Map<Activity, Integer> saved = new WeakHashMap<>();

    private FixScreen() {
    }

    public static void setUpOrientation(Activity activity) {
        if (activity == null) return;
        synchronized (saved) {
            if (!saved.containsKey(activity)) saved.put(activity, activity.getRequestedOrientation());
        }
        int orientation = activity.getResources().getConfiguration().orientation;
        activity.setRequestedOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public static void restoreOrientation(Activity activity) {
        if (activity == null) return;
        Integer previous;
        synchronized (saved) {
            previous = saved.remove(activity);
        }
        activity.setRequestedOrientation(previous != null ? previous : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
