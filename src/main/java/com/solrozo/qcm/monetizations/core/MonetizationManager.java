/*
 * Routes named ad events from app activity lifecycle callbacks to registered handlers, and shows
 * ads through one process-wide manager. init builds the manager, which creates an AdManager and
 * binds an ActivityTracker that registers for lifecycle callbacks; initialize then starts fetching
 * the ad configuration. The tracker turns callbacks into dispatchEvent calls keyed by event name.
 * dispatchEvent asks each handler in that group's list in turn, passing a shared AdRequest through
 * which a handler can call showAd. The enabled flag gates both dispatch and isAdReady, and its
 * changes are reported to state listeners.
 */
package com.solrozo.qcm.monetizations.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.dialog.ProgressDialogFragment;
import app.events2.Arguments;
import app.resid.ResourceIds;
import app.util.CommonUtils;
import app.util.LazyPromise;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.utils.UriHelper;

import ads.AdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MonetizationManager
{

    /**
     * Gates dispatchEvent and isAdReady; change it through setEnabled so state listeners hear of
     * each change.
     */
    private boolean enabled          = true;
    /**
     * Maps an event name to the single handler last registered under it; removeListeners uses it
     * to find which handler to take out of the group lists.
     */
    private HashMap listenersByName  = new HashMap();
    /**
     * Maps a group key to its handler list without duplicates; dispatchEvent looks handlers up
     * here, and ActivityTracker's event names arrive as these keys.
     */
    private HashMap listenersByGroup = new HashMap();
    /**
     * A concurrent queue, so setEnabled can iterate it while listeners are being added.
     */
    ConcurrentLinkedQueue stateListeners = new ConcurrentLinkedQueue();
    Application application;
    ActivityTracker activityTracker;
    private AdManager adapter;
    private AdConfig  config;

    public boolean addStateListener(final StateListener stateListener)
    {
        return CommonUtils.addToQueue(stateListeners, stateListener, true, -1);
    }

    /**
     * Completion callback for showAd; a null dialog means none was shown, and a dialog already
     * gone is left alone.
     */
    private static void dismissDialog(final ProgressDialogFragment dialog, tasks.Task result)
    {
        if(dialog != null && dialog.isShowingDialog())
        {
            dialog.dismiss();
        }
    }

    public AdManager getAdapter()
    {
        return adapter;
    }

    /**
     * True only when the manager is enabled, an adapter exists and the adapter reports it can show
     * ads.
     */
    public boolean isAdReady()
    {
        return enabled && adapter != null && adapter.canShowAds();
    }

    /**
     * Replaces any earlier handler stored under the same event name, but appends to the resId
     * group only if the handler isn't already there; returns this so calls can be chained.
     */
    public MonetizationManager addListener(final String event, EventHandler listener, final String resId)
    {
        listenersByName.put(event, listener);
        List<EventHandler> groups = (List) listenersByGroup.get(resId);
        if(groups == null)
        {
            groups = new ArrayList();
            listenersByGroup.put(resId, groups);
        }

        if(!groups.contains(listener))
        {
            groups.add(listener);
        }
        return this;
    }

    /**
     * Registers one handler in several groups; the name mapping is rewritten once per resId with
     * the same handler.
     */
    public MonetizationManager addListeners(final String event, EventHandler listener, final String... resIds)
    {
        for(final String resId: resIds)
        {
            addListener(event, listener, resId);
        }
        return this;
    }

    /**
     * Order matters: application must be assigned before attachModule, because bind passes
     * manager.application to attach, where ActivityTracker registers its callbacks.
     */
    private MonetizationManager(final Application application, final String apiKey, AdConfig config)
    {
        this.config = config;
        adapter = AdManager.create(application, apiKey, config);
        this.application = application;
        attachModule(activityTracker = new ActivityTracker());
    }

    /**
     * Binds only a module with no manager yet, so a module belongs to at most one manager; returns
     * false for one already bound.
     */
    public boolean attachModule(AdModule module)
    {
        if(module.manager == null)
        {
            module.bind(this);
            return true;
        }
        return false;
    }

    /**
     * Same as removeListeners(event, null): takes the named handler out of every group and drops
     * the name.
     */
    public int removeListeners(String event)
    {
        return removeListeners(event, null);
    }

    /**
     * Chooses by which arguments are null: event alone removes that handler from every group;
     * event and group remove it from that group only, returning 1 or 0; group alone empties that
     * group; neither clears both maps and returns the total number of list entries.
     */
    public int removeListeners(String event, final String group)
    {
        int result = 0;
        if(event != null)
        {
            EventHandler listener = (EventHandler) listenersByName.get(event);
            if(group == null)
            {
                if(!listenersByGroup.isEmpty())
                {
                    // Iterates a copy so emptied groups can be removed from the live map inside
                    // the loop without a ConcurrentModificationException.
                    Map<?, ?> map = new HashMap<>(listenersByGroup);
                    for(Map.Entry entry: map.entrySet())
                    {
                        if(entry.getValue() != null)
                        {
                            ((List<EventHandler>) entry.getValue()).remove(listener);
                            result++;
                        }

                        // Empty groups are dropped from the live map, so dispatchEvent no longer
                        // finds them.
                        if(((List<EventHandler>) entry.getValue()).isEmpty())
                        {
                            listenersByGroup.remove(entry.getKey());
                        }
                    }
                }
            }
            else
            {
                List<EventHandler> groups = (List) listenersByGroup.get(group);
                if(groups != null)
                {
                    if(groups.remove(listener))
                    {
                        result = 1;
                    }
                }
            }

            // The name is dropped only when removing from all groups, since after a single-group
            // removal the handler may still sit in other groups.
            if(group == null)
            {
                listenersByName.remove(event);
            }
        }
        else if(group != null)
        {
            List<EventHandler> groups = (List) listenersByGroup.get(group);
            if(groups != null)
            {
                // The emptied list stays in the map, so a later addListener for this group reuses
                // it.
                result = groups.size();
                groups.clear();
            }
        }
        else
        {
            if(!listenersByGroup.isEmpty())
            {
                Iterator iterator = listenersByGroup.entrySet().iterator();
                while(iterator.hasNext())
                {
                    Map.Entry integerListEntry = (Map.Entry) iterator.next();
                    if(integerListEntry.getValue() != null)
                    {
                        // Sums sizes before clearing, so a handler in two groups counts twice;
                        // e.g. groups of 2 and 3 entries return 5.
                        result += ((List<EventHandler>) integerListEntry.getValue()).size();
                    }
                }
            }

            listenersByName.clear();
            listenersByGroup.clear();
        }
        return result;
    }

    /**
     * Availability is checked before asking the adapter to show, so a progress dialog appears only
     * when the ad isn't already loaded; the adapter's task is returned with a callback that
     * dismisses that dialog once the task is done.
     */
    public tasks.Task showAd(FragmentActivity activity, int type, String placement, String tag, double placementValue)
    {

        tasks.Task result;
        boolean shown = false;
        // type 1 is an interstitial, anything else a rewarded ad
        if(type == 1)
        {
            shown = this.adapter.hasInterstitial(placement);
            result = adapter.showInterstitial(activity, placement, tag, placementValue);
        }
        else
        {
            shown = this.adapter.hasRewarded(placement);
            result = adapter.showRewarded(activity, placement);
        }
        final ProgressDialogFragment fragment;
        // Skipped once the activity's fragment state is saved, since fragment transactions can't
        // then be committed normally; the callback then gets null and does nothing.
        if(!shown && !activity.getSupportFragmentManager().isStateSaved())
        {
            fragment = ProgressDialogFragment.show(activity, activity.getString(ResourceIds.progressMessage));
        }
        else
        {
            fragment = null;
        }

        final tasks.Task shownResult = result;
        shownResult.addDoneCallback(promise -> dismissDialog(fragment, shownResult));
        return shownResult;
    }

    /**
     * Listeners hear only real changes: setting false twice sends one notification, then none.
     */
    public void setEnabled(final boolean enabled)
    {
        boolean diff = enabled != this.enabled;
        this.enabled = enabled;

        if(diff)
        {
            for(final StateListener stateListener: (ConcurrentLinkedQueue<StateListener>) stateListeners)
            {
                stateListener.onEnabledChanged(enabled);
            }
        }
    }

    /**
     * Returns the promise chained onto the adapter's initialization with the stored config;
     * initialize calls this without keeping the promise.
     */
    public promise.Promise fetchConfig()
    {
        return adapter.initialize(config).then(new promise.Promise.PromiseCallback<Void>()
        {
            @Override
            public void onPromise(Void result)
            {

            }
        });
    }

    /**
     * Null before init has run; requireInstance throws instead.
     */
    public static MonetizationManager getInstance()
    {
        return instance;
    }

    public static MonetizationManager requireInstance()
    {
        if(instance == null)
        {
            throw new IllegalStateException("There is no running instance of MonetizationManager. You should call createInstance first");
        }
        return instance;
    }

    public static MonetizationManager createInstance(final Application application, final String apiKey, AdConfig config)
    {
        return init(application, apiKey, config);
    }

    private static MonetizationManager instance;

    private void initialize()
    {
        fetchConfig();
    }

    /**
     * Needs both a manager here and the AdManager's own instance to have been created.
     */
    public static boolean isInitialized()
    {
        return instance != null && AdManager.isInstanceCreated();
    }

    /**
     * A null application is rejected before anything changes. The previous tracker is unregistered
     * from its application so it stops dispatching, then a new manager with empty listener maps
     * replaces it, so listeners of the old instance are not carried over.
     */
    public static MonetizationManager init(final Application application, final String apiKey, AdConfig config)
    {
        if(application == null)
        {
            throw new IllegalArgumentException("given application can't be null");
        }
        if(instance != null && instance.activityTracker != null)
        {
            instance.application.unregisterActivityLifecycleCallbacks(instance.activityTracker);
        }
        instance = new MonetizationManager(application, apiKey, config);
        instance.initialize();

        return instance;
    }

    /**
     * Returns false when disabled or when no handler claims the event. Handlers run in
     * registration order over a copy, so one may add or remove listeners mid-dispatch; the first
     * returning true stops the loop. They share one AdRequest, and each gets fresh Arguments over
     * params.
     */
    public boolean dispatchEvent(FragmentActivity activity, String group, Object... params)
    {
        if(!enabled)
        {
            return false;
        }

        List<EventHandler> listeners = (List<EventHandler>) listenersByGroup.get(group);
        if(listeners != null && !listeners.isEmpty())
        {
            listeners = new ArrayList<>(listeners);
            AdRequest adRequest = new AdRequest(this);
            for(EventHandler eventHandler: listeners)
            {

                if(eventHandler.handle(activity, group, adRequest, new Arguments(params)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Turns lifecycle callbacks of app activities into dispatched events. resumed stays false
     * until the first resume, and again from three seconds after the current activity stops, so no
     * events are sent in those windows. Created, started and resumed events are also skipped for
     * an activity of the last resumed class.
     */
    public static class ActivityTracker extends AdModule implements Application.ActivityLifecycleCallbacks
    {
        public static String ACTIVITY_RESUMED             = "activity_resumed";
        public static String ACTIVITY_DESTROYED           = "activity_destroyed";
        public static String ACTIVITY_SAVE_INSTANCE_STATE = "activity_save_instance_state";
        public static String ACTIVITY_PAUSED              = "activity_paused";
        public static String ACTIVITY_STOPPED             = "activity_stopped";
        public static String ACTIVITY_CREATED             = "activity_created";
        public static String ACTIVITY_STARTED             = "activity_started";
        /**
         * Last resumed activity; it decides which stop schedules hideRunnable, while activityClass
         * drives the same-class skip.
         */
        Activity currentActivity;
        Class activityClass;
        boolean resumed = false;
        /**
         * Main-looper handler, so hideRunnable runs on the main thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void attach(MonetizationManager manager, Application application)
        {
            application.registerActivityLifecycleCallbacks(this);
        }

        public void onActivityCreated(Activity activity, Bundle savedInstanceState)
        {
            // Activities failing UriHelper.isAppObject are ignored here and in the other
            // callbacks.
            if(!UriHelper.isAppObject(activity))
            {
                return;
            }
            boolean fromSameClass = activity != null && activity.getClass() == activityClass;

            if(activity instanceof FragmentActivity && !fromSameClass && resumed)
            {
                dispatch((FragmentActivity) activity, ACTIVITY_CREATED, savedInstanceState);
            }
        }

        public void onActivityDestroyed(Activity activity)
        {
            if(!UriHelper.isAppObject(activity))
            {
                return;
            }
            if(activity instanceof FragmentActivity && resumed)
            {
                dispatch((FragmentActivity) activity, ACTIVITY_DESTROYED);
            }

        }

        public void onActivityPaused(Activity activity)
        {

            if(!UriHelper.isAppObject(activity))
            {
                return;
            }

            if(activity instanceof FragmentActivity && resumed)
            {
                dispatch((FragmentActivity) activity, ACTIVITY_PAUSED);
            }
        }

        public void onActivityPreCreated(Activity activity, Bundle savedInstanceState)
        {

        }

        public void onActivityResumed(Activity activity)
        {
            if(!UriHelper.isAppObject(activity))
            {
                return;
            }

            // Compares against the previous resumed class, since the fields are updated only after
            // dispatch. Example: on the very first resume resumed is false, so nothing is sent,
            // then resumed becomes true.
            boolean fromSameClass = activity != null && activity.getClass() == activityClass;

            if(activity instanceof FragmentActivity && !fromSameClass && resumed)
            {
                dispatch((FragmentActivity) activity, ACTIVITY_RESUMED);
            }

            currentActivity = activity;
            activityClass = activity != null ? activity.getClass() : null;
            resumed = true;
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState)
        {
            if(!UriHelper.isAppObject(activity))
            {
                return;
            }
            if(activity instanceof FragmentActivity && resumed)
            {
                dispatch((FragmentActivity) activity, ACTIVITY_SAVE_INSTANCE_STATE, outState);
            }
        }

        public void onActivityStarted(Activity activity)
        {
            if(!UriHelper.isAppObject(activity))
            {
                return;
            }
            boolean fromSameClass = activity != null && activity.getClass() == activityClass;

            if(activity instanceof FragmentActivity && !fromSameClass && resumed)
            {
                dispatch((FragmentActivity) activity, ACTIVITY_STARTED);
            }

            // Cancels a pending hideRunnable, so starting an activity within three seconds of the
            // current one stopping keeps resumed true.
            handler.removeCallbacks(hideRunnable);
        }

        /**
         * Clears resumed; every callback then skips dispatch until the next onActivityResumed sets
         * it again.
         */
        Runnable hideRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                resumed = false;
            }
        };

        public void onActivityStopped(Activity activity)
        {
            if(!UriHelper.isAppObject(activity))
            {
                return;
            }

            if(activity instanceof FragmentActivity && resumed)
            {
                dispatch((FragmentActivity) activity, ACTIVITY_STOPPED);
            }

            // Only stopping the last resumed activity schedules the reset. Example: it stops at 0
            // s, and resumed clears at 3 s unless onActivityStarted removes the runnable first.
            if(resumed && activity == currentActivity)
            {
                handler.postDelayed(hideRunnable, 1000 * 3);
            }

        }
    }

    public interface StateListener
    {
        void onEnabledChanged(boolean enabled);
    }

    /**
     * Handed to handlers so they can show an ad and expose its task as a promise.
     */
    public static class AdRequest
    {

        tasks.Task          result;
        MonetizationManager    manager;
        LazyPromise deferred;

        AdRequest(MonetizationManager forAdapter)
        {
            this.manager = forAdapter;
        }

        /**
         * Builds the LazyPromise once and returns it afterwards; its callable reads result when it
         * runs, not when it is created, so it can pick up the task that show stores later.
         */
        public promise.Promise getPromise()
        {
            if(deferred != null)
            {
                return deferred;
            }

            return deferred = new LazyPromise(new Callable()
            {

                @Override
                public tasks.Task call()
                {
                    return result;
                }
            });
        }

        /**
         * Same as showTimed with placementValue -1.
         */
        public tasks.Task show(FragmentActivity activity, int type, String tag, String adGroup)
        {
            return showTimed(activity, type, tag, adGroup, -1);
        }

        /**
         * Passes tag as showAd's placement and adGroup as its tag. The task is stored before
         * prefetching a promise already handed out, so that promise's callable finds it.
         */
        public tasks.Task showTimed(FragmentActivity activity, int type, String tag, String adGroup, double placementValue)
        {
            this.result = manager.showAd(activity, type, tag, adGroup, placementValue);
            if(deferred != null)
            {
                deferred.prefetch();
            }

            return this.result;
        }
    }

    public interface EventHandler
    {
        boolean handle(FragmentActivity activity, String event, AdRequest adRequest, Arguments args);
    }

    public abstract static class AdModule
    {
        /**
         * Checked by dispatch; a disabled module sends nothing while the manager keeps working.
         */
        boolean         enabled = true;
        MonetizationManager manager;

        public abstract void attach(MonetizationManager manager, Application application);

        /**
         * Sets manager before attach, so the module can dispatch from attach onwards.
         */
        private void bind(MonetizationManager manager)
        {
            this.manager = manager;
            attach(manager, manager.application);
        }

        /**
         * Uses the event name as the group key for dispatchEvent; returns false without
         * dispatching when activity or manager is null or the module is disabled.
         */
        protected boolean dispatch(FragmentActivity activity, String event, Object... attachments)
        {
            return activity != null && manager != null && enabled && manager.dispatchEvent(activity, event, attachments);
        }
    }
}
