/*
 * Forwards lifecycle events for one specific activity instance to a listener. register wraps the
 * listener in platform callbacks that ignore every other activity, stores the callbacks under that
 * activity, and registers them with the Application. When any activity is destroyed, these
 * callbacks call unregister for that activity, which drops its entry.
 */
package app.events2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;

public class LifecycleRegistry {
    /**
     * Keyed by activity instance, so unregister can find the exact callback object to remove.
     */
    HashMap callbacksByActivity = new HashMap();

    public interface LifecycleListener {
        void onActivityCreated2(Bundle bundle);

        void onActivityDestroyed2();

        void onActivityPaused2();

        void onActivityResumed2();

        void onActivityStarted2();

        void onActivityStopped2();

        void onSaveInstanceState2(Bundle bundle);
    }

    /**
     * Filters by reference equality against parent. A null listener receives nothing, but the
     * destroy path still unregisters.
     */
    private Application.ActivityLifecycleCallbacks createCallbacks(Activity parent, LifecycleListener listener) {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                LifecycleListener lifecycleListener = listener;
                if (lifecycleListener != null && activity == parent) {
                    lifecycleListener.onActivityCreated2(savedInstanceState);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                LifecycleListener lifecycleListener = listener;
                if (lifecycleListener != null && activity == parent) {
                    lifecycleListener.onActivityDestroyed2();
                }
                // Runs for every destroyed activity, not only parent, and drops that activity's
                // registration.
                unregister(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                LifecycleListener lifecycleListener = listener;
                if (lifecycleListener != null && activity == parent) {
                    lifecycleListener.onActivityPaused2();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                LifecycleListener lifecycleListener = listener;
                if (lifecycleListener != null && activity == parent) {
                    lifecycleListener.onActivityResumed2();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                LifecycleListener lifecycleListener = listener;
                if (lifecycleListener != null && activity == parent) {
                    lifecycleListener.onSaveInstanceState2(outState);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                LifecycleListener lifecycleListener = listener;
                if (lifecycleListener != null && activity == parent) {
                    lifecycleListener.onActivityStarted2();
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                LifecycleListener lifecycleListener = listener;
                if (lifecycleListener != null && activity == parent) {
                    lifecycleListener.onActivityStopped2();
                }
            }
        };
    }

    /**
     * The callbacks keep a reference to the activity until unregister runs.
     */
    public void register(Activity activity, LifecycleListener handler) {
        Application.ActivityLifecycleCallbacks cb = createCallbacks(activity, handler);
        this.callbacksByActivity.put(activity, cb);
        activity.getApplication().registerActivityLifecycleCallbacks(cb);
    }

    /**
     * A null activity is ignored.
     */
    public void unregister(Activity activity) {
        if (activity != null) {
            Application.ActivityLifecycleCallbacks cb = (Application.ActivityLifecycleCallbacks) this.callbacksByActivity.get(activity);
            activity.getApplication().unregisterActivityLifecycleCallbacks(cb);
            this.callbacksByActivity.remove(activity);
        }
    }

    /**
     * Gives empty defaults to every method except onActivityPaused2. That is the only abstract
     * method left, so a lambda can implement it.
     */
    public interface DefaultLifecycleListener extends LifecycleListener {
        @Override
        default void onActivityCreated2(Bundle savedInstanceState) {
        }

        @Override
        default void onActivityDestroyed2() {
        }

        @Override
        default void onActivityResumed2() {
        }

        @Override
        default void onActivityStarted2() {
        }

        @Override
        default void onActivityStopped2() {
        }

        @Override
        default void onSaveInstanceState2(Bundle outState) {
        }
    }
}
