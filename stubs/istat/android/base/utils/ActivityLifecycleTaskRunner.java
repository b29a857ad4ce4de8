package istat.android.base.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Stands in for istat.android.base's ActivityLifecycleTaskRunner: runs a task once, the next time an
 * activity of the given class reaches the given lifecycle step.
 */
public final class ActivityLifecycleTaskRunner {
    public static final int WHEN_ACTIVITY_CREATED = 1;
    public static final int WHEN_ACTIVITY_STARTED = 2;
    public static final int WHEN_ACTIVITY_RESUMED = 3;
    public static final int WHEN_ACTIVITY_PAUSED = 4;
    public static final int WHEN_ACTIVITY_STOPPED = 5;
    public static final int WHEN_ACTIVITY_DESTROYED = 6;

    private ActivityLifecycleTaskRunner() {
    }

    public static void planToRun(final Application application, final Class<? extends Activity> activityClass, final Runnable task, final int when) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            void on(Activity activity, int step) {
                if (step == when && activityClass.isInstance(activity)) {
                    application.unregisterActivityLifecycleCallbacks(this);
                    task.run();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                on(activity, WHEN_ACTIVITY_CREATED);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                on(activity, WHEN_ACTIVITY_STARTED);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                on(activity, WHEN_ACTIVITY_RESUMED);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                on(activity, WHEN_ACTIVITY_PAUSED);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                on(activity, WHEN_ACTIVITY_STOPPED);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                on(activity, WHEN_ACTIVITY_DESTROYED);
            }
        });
    }
}
