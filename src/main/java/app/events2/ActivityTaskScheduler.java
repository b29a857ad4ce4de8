/*
 * Runs callbacks once when an activity of a given class reaches a given lifecycle event. The
 * static schedule methods all lead to scheduleCallbackFull, which creates the shared instance if
 * needed. That instance registers lifecycle callbacks on the Application, and registerTask files
 * each callback under a key built from the activity's simple class name and the event number. Each
 * lifecycle event calls dispatchEvent, which takes every task for the matching key out of
 * tasksByKey and runs it now or after its delay on the main thread. When tasksByKey is empty after
 * a dispatch, the callbacks are unregistered and instance is cleared, so the next schedule call
 * builds a fresh one.
 */
package app.events2;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public class ActivityTaskScheduler {
    public static int CREATED = 0;
    public static int DESTROYED = 6;
    public static int PAUSED = 3;
    public static int PRE_CREATED = 7;
    public static int RESUMED = 2;
    public static int SAVE_INSTANCE_STATE = 5;
    public static int STARTED = 1;
    public static int STOPPED = 4;
    /**
     * Shared instance, created by scheduleCallbackFull and set back to null by
     * unregisterCallbacks.
     */
    static ActivityTaskScheduler instance;
    Application application;
    Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    /**
     * Bound to the main looper, so delayed tasks and timeout expiries run on the main thread
     * whatever thread scheduled them.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a key from buildKey to a HashMap from callback to its ScheduledTask; a callback appears
     * at most once per key, and keys iterate in sorted order.
     */
    final ConcurrentSkipListMap tasksByKey = new ConcurrentSkipListMap();

    static class ScheduledTask {
        final ActivityCallback callback;
        final long delay;
        final Runnable finishAction;
        final String tag;
        /**
         * Receives the timeout value that registerTask is given, not a clock reading.
         */
        final long startTime;

        public ScheduledTask(ActivityCallback callback, long delay, String tag, long startTime, Runnable finishAction) {
            this.callback = callback;
            this.delay = delay;
            this.tag = tag;
            this.startTime = startTime;
            this.finishAction = finishAction;
        }
    }

    public interface ActivityCallback {
        void onRun(Activity activity, int i);
    }

    /**
     * Implementors supply only run; the default onRun forwards to it with the same arguments.
     */
    public interface TaskCallback extends ActivityCallback {
        void run(Activity activity, int state);

        @Override
        default void onRun(Activity activity, int state) {
            run(activity, state);
        }
    }

    /**
     * Returns false without changing anything when the same callback is already waiting for this
     * class and event; otherwise stores it and returns true. A null tag falls back to the key, so
     * every stored task has a non-null tag.
     */
    private boolean registerTask(Class activityClass, ActivityCallback callback, int event, long delay, String tag, long timeout, Runnable finishAction) {
        String key = buildKey(activityClass, event);
        ScheduledTask settings = new ScheduledTask(callback, delay, tag != null ? tag : key, timeout, finishAction);
        HashMap map = (HashMap) this.tasksByKey.get(key);
        if (map == null) {
            map = new HashMap();
            this.tasksByKey.put(key, map);
        } else if (map.containsKey(callback)) {
            return false;
        }
        map.put(callback, settings);
        // A positive timeout schedules expireTask, which drops every task under this key, not only
        // this one, and then runs finishAction. The post stays queued even if the task is
        // dispatched first, so finishAction runs at the timeout either way. A timeout of zero or
        // less never expires.
        if (timeout > 0) {
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    ActivityTaskScheduler.this.expireTask(key, finishAction);
                }
            }, timeout);
        }
        return true;
    }

    private void expireTask(String key, Runnable action) {
        this.tasksByKey.remove(key);
        if (action != null) {
            action.run();
        }
    }

    /**
     * Registers one listener object whose methods each pass the matching event constant to
     * dispatchEvent.
     */
    private ActivityTaskScheduler(Application application) {
        Application.ActivityLifecycleCallbacks activityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTaskScheduler.this.dispatchEvent(activity, ActivityTaskScheduler.CREATED);
            }

            public void onActivityResumed(Activity activity) {
                ActivityTaskScheduler.this.dispatchEvent(activity, ActivityTaskScheduler.RESUMED);
            }

            public void onActivityPaused(Activity activity) {
                ActivityTaskScheduler.this.dispatchEvent(activity, ActivityTaskScheduler.PAUSED);
            }

            public void onActivityStopped(Activity activity) {
                ActivityTaskScheduler.this.dispatchEvent(activity, ActivityTaskScheduler.STOPPED);
            }

            public void onActivityStarted(Activity activity) {
                ActivityTaskScheduler.this.dispatchEvent(activity, ActivityTaskScheduler.STARTED);
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                ActivityTaskScheduler.this.dispatchEvent(activity, ActivityTaskScheduler.SAVE_INSTANCE_STATE);
            }

            public void onActivityPreCreated(Activity activity, Bundle savedInstanceState) {
                ActivityTaskScheduler.this.dispatchEvent(activity, ActivityTaskScheduler.PRE_CREATED);
            }

            public void onActivityDestroyed(Activity activity) {
                ActivityTaskScheduler.this.dispatchEvent(activity, ActivityTaskScheduler.DESTROYED);
            }
        };
        this.lifecycleCallbacks = activityLifecycleCallbacks;
        this.application = application;
        application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    /**
     * Runs for every lifecycle event of every activity while registered, and matches on the
     * activity's runtime class, so a subclass with another simple name does not trigger tasks
     * scheduled for its parent.
     */
    private void dispatchEvent(Activity activity, int event) {
        boolean shouldRemove = true;
        String key = buildKey(activity.getClass(), event);
        HashMap tasks = (HashMap) this.tasksByKey.get(key);
        if (tasks != null) {
            // Works on a copy of the tasks so that running them cannot disturb iteration over the
            // stored map.
            ArrayList copy = new ArrayList(tasks.values());
            if (!copy.isEmpty()) {
                // Tasks are one-shot: the key is removed before any run, so tasks scheduled by a
                // running task for the same key are kept.
                this.tasksByKey.remove(key);
                Iterator it = copy.iterator();
                while (true) {
                    if (it.hasNext()) {
                        ScheduledTask task = (ScheduledTask) it.next();
                        if (!(task.callback == null)) {
                            Runnable r = () -> runTask(task, activity, event);
                            // A nonzero delay posts the task to the main handler; zero runs it
                            // inline on the thread delivering the lifecycle event.
                            if (task.delay != 0) {
                                this.handler.postDelayed(r, task.delay);
                            } else {
                                r.run();
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
        }
        // Checked even when no task matched, so any lifecycle event seen while tasksByKey is
        // empty, for example after cancellations, tears the scheduler down.
        if (!this.tasksByKey.isEmpty()) {
            shouldRemove = false;
        }
        if (shouldRemove) {
            unregisterCallbacks();
        }
    }

    /**
     * Example: MainActivity with RESUMED (2) gives "MainActivity2". Only the simple name is used,
     * so same-named classes in different packages share keys.
     */
    private static String buildKey(Class activityClass, int event) {
        return activityClass.getSimpleName() + event;
    }

    private static void runTask(ScheduledTask task, Activity activity, int event) {
        task.callback.onRun(activity, event);
    }

    public static boolean schedule(Application application, Class activityClass, final Runnable action, int event) {
        return scheduleRunnable(application, activityClass, action, event, 0);
    }

    /**
     * Wraps action in a new callback on every call, so scheduling the same Runnable twice stores
     * two tasks, and cancelByCallback cannot find them through the Runnable. With no tag given,
     * their tag is the key, which cancelByTag can match.
     */
    public static boolean scheduleRunnable(Application application, Class activityClass, final Runnable action, int event, long delayMillis) {
        if (action == null) {
            return false;
        }
        return scheduleCallbackDelayed(application, activityClass, new ActivityCallback() {
            public void onRun(Activity activity, int event) {
                action.run();
            }
        }, event, delayMillis);
    }

    public static boolean scheduleCallback(Application application, Class activityClass, ActivityCallback callback, int event) {
        return scheduleCallbackDelayed(application, activityClass, callback, event, 0);
    }

    public static boolean scheduleCallbackDelayed(Application application, Class activityClass, ActivityCallback callback, int event, long delay) {
        return scheduleCallbackTagged(application, activityClass, callback, event, delay, null);
    }

    public static boolean scheduleCallbackTagged(Application application, Class activityClass, ActivityCallback callback, int event, long delay, String tag) {
        return scheduleCallbackFull(application, activityClass, callback, event, delay, tag, 0, null);
    }

    /**
     * Returns false for a null callback before any instance is created. The application argument
     * is used only when no instance exists; a live instance keeps the one it was built with.
     * startTime is passed on to registerTask as the timeout.
     */
    public static boolean scheduleCallbackFull(Application application, Class activityClass, ActivityCallback callback, int event, long delay, String tag, long startTime, Runnable finishAction) {
        int safeEvent;
        if (callback == null) {
            return false;
        }
        if (instance == null) {
            instance = new ActivityTaskScheduler(application);
        }
        // Negative events are clamped to CREATED, so -3 becomes 0.
        if (event < 0) {
            safeEvent = 0;
        } else {
            safeEvent = event;
        }
        return instance.registerTask(activityClass, callback, safeEvent, delay, tag, startTime, finishAction);
    }

    /**
     * Clears the static instance so the next schedule call registers a new one; tasks and expiries
     * already posted to the handler still run.
     */
    private void unregisterCallbacks() {
        this.application.unregisterActivityLifecycleCallbacks(this.lifecycleCallbacks);
        instance = null;
        this.application = null;
    }

    /**
     * Removes at most one task per key whose tag equals tag and returns how many were removed. A
     * key left empty is removed from tasksByKey.
     */
    public static int cancelByTag(String tag) {
        if (instance == null) {
            return 0;
        }
        int handled = 0;
        for (Map.Entry entry : (Set<Map.Entry>) instance.tasksByKey.entrySet()) {
            ScheduledTask found = null;
            Iterator it = ((HashMap) entry.getValue()).values().iterator();
            while (true) {
                if (it.hasNext()) {
                    ScheduledTask task = (ScheduledTask) it.next();
                    // Stored tags are never null, so cancelByTag(null) removes nothing. With
                    // default tags, cancelByTag("MainActivity2") removes one task waiting for
                    // MainActivity to resume.
                    if (Objects.equals(task.tag, tag)) {
                        found = task;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (found != null) {
                if (((HashMap) entry.getValue()).remove(found.callback) != null) {
                    handled++;
                }
                if (((HashMap) entry.getValue()).isEmpty()) {
                    // The two-argument remove deletes the key only if it still maps to this same
                    // map. Emptying tasksByKey here does not unregister the lifecycle callbacks;
                    // that waits for the next dispatched event.
                    instance.tasksByKey.remove(entry.getKey(), entry.getValue());
                }
            }
        }
        return handled;
    }

    /**
     * Matches the callback by identity, not equals. Since each key's map holds a callback at most
     * once, this removes one task from every key that has it and returns how many keys that was.
     */
    public static int cancelByCallback(ActivityCallback callback) {
        if (instance == null) {
            return 0;
        }
        int handled = 0;
        for (Map.Entry entry : (Set<Map.Entry>) instance.tasksByKey.entrySet()) {
            ScheduledTask found = null;
            Iterator it = ((HashMap) entry.getValue()).values().iterator();
            while (true) {
                if (it.hasNext()) {
                    ScheduledTask task = (ScheduledTask) it.next();
                    if (task.callback == callback) {
                        found = task;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (found != null) {
                if (((HashMap) entry.getValue()).remove(found.callback) != null) {
                    handled++;
                }
                if (((HashMap) entry.getValue()).isEmpty()) {
                    instance.tasksByKey.remove(entry.getKey(), entry.getValue());
                }
            }
        }
        return handled;
    }
}
