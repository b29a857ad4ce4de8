/*
 * Every callback has an empty default body. An implementation registered with
 * Application.registerActivityLifecycleCallbacks therefore overrides only the events it handles,
 * and the rest are ignored.
 */
package app.callbacks;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks of which a listener implements only the events it needs.
 */
public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
    @Override
    default void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    default void onActivityStarted(Activity activity) {
    }

    @Override
    default void onActivityResumed(Activity activity) {
    }

    @Override
    default void onActivityPaused(Activity activity) {
    }

    @Override
    default void onActivityStopped(Activity activity) {
    }

    /**
     * The default leaves outState untouched, so nothing is added to the saved state.
     */
    @Override
    default void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    default void onActivityDestroyed(Activity activity) {
    }
}
