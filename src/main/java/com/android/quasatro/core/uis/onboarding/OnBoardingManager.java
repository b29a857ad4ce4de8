/*
 * Shows onboarding steps in activities and remembers, per group and name, whether each one has
 * already been shown, using flags kept in a preference store. startOnBoarding builds a step from
 * the XML resource whose id is read from the application meta-data and creates it by reflection.
 * It maps the activity to the step and sets the done flag when the step's own start succeeds.
 * While any step is mapped, one set of activity lifecycle callbacks forwards events to the step
 * bound to that activity. A global block or a timed placeholder step can make starts refuse for a
 * while.
 */
package com.android.quasatro.core.uis.onboarding;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Xml;

import androidx.fragment.app.FragmentActivity;

import app.core.QuasatroApp;
import app.storage.PreferenceStore;

import java.util.HashMap;
import java.util.Objects;

import org.xmlpull.v1.XmlPullParser;

public final class OnBoardingManager {
    /**
     * Created on the first getInstance call and returned by every later call.
     */
    static OnBoardingManager instance;
    /**
     * Appended to the package name to form the meta-data key whose int value is the XML resource
     * id scanned for onboarding entries.
     */
    final String metaDataSuffix = ".ONBOARDINGS";
    /**
     * Maps each Activity to its OnboardingStep, so each activity holds at most one step. The map
     * is raw, so values are cast when read.
     */
    HashMap activityMap = new HashMap();
    /**
     * Bound to the main looper, so the delayed tasks posted by blockFor run on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While true, isRunning reports true for every activity, so startOnBoarding and attach both
     * refuse.
     */
    private boolean blocked = false;
    /**
     * Null whenever no callbacks are registered; startOnBoarding and stopOnBoarding test it to
     * register once and unregister once.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    public static boolean isDone(String group, String name) {
        String key = stateKey(group, name);
        // Gives false for a step whose flag was never written.
        return getStore().getBoolean(key, false);
    }

    // Looks up the matching <onboarding> entry in the XML declared in the application meta-data
    private OnboardingStep createOnboardingStep(String group, String name) {
        // Tags are scanned in document order, and the first onboarding entry whose group and name
        // match wins if it has no variation or the requested one. Any exception, such as absent
        // meta-data, a parse error, an unknown class or a failed cast, is printed and gives null.
        try {
            String variationName = getVariation(group, name);
            int resId = getLayoutResId();
            XmlResourceParser parser = QuasatroApp.getInstance().getResources().getXml(resId);
            try {
            // The parser starts at START_DOCUMENT, so this moves it onto the first real event
            // before the loop tests types.
            parser.next();
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equals("onboarding")) {
                        AttributeSet attrs = Xml.asAttributeSet(parser);
                        String groupValue = attrs.getAttributeValue(null, "group");
                        String nameValue = attrs.getAttributeValue(null, "name");
                        String classValue = attrs.getAttributeValue(null, "class");
                        String variationValue = attrs.getAttributeValue(null, "variation");
                        if (name.equals(nameValue) && group.equals(groupValue)) {
                            if (variationValue == null || variationValue.equals(variationName)) {
                                // The class attribute must name an OnboardingStep subclass that
                                // has an accessible no-argument constructor, or the exception path
                                // returns null.
                                OnboardingStep obs = (OnboardingStep) Class.forName(classValue).newInstance();
                                obs.name = nameValue;
                                obs.group = groupValue;
                                // The requested variation is stored, not the attribute, so an
                                // entry without a variation still records "default".
                                obs.variation = variationName;
                                return obs;
                            }
                        }
                    }
                }
                parser.next();
            }
            } finally {
                // Closing in finally releases the parser on the early return, at the end of the
                // document and when an exception is thrown.
                parser.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean wasPlay(String group, String name) {
        return isDone(group, name);
    }

    /**
     * Marks the step done without playing it, so it is not offered later.
     */
    public static boolean geopardise(String group, String name) {
        return markDone(group, name);
    }

    /**
     * Clears the done flag so the step plays again.
     */
    public static boolean reset(String group, String name) {
        return clearDone(group, name);
    }

    public boolean hasFlag(String group, String name) {
        return isDone(group, name);
    }

    public static boolean markDone(OnboardingStep step) {
        return markDone(step.getGroup(), step.getName());
    }

    /**
     * Always returns true and overwrites any earlier value.
     */
    public static boolean markDone(String group, String name) {
        getStore().putBoolean(stateKey(group, name), true);
        return true;
    }

    public static OnBoardingManager getInstance() {
        if (OnBoardingManager.instance == null) {
            OnBoardingManager.instance = new OnBoardingManager();
        }
        return OnBoardingManager.instance;
    }

    private int getLayoutResId() throws PackageManager.NameNotFoundException {
        Context ctx = QuasatroApp.getInstance();
        // GET_META_DATA is needed for metaData to be filled. A missing key gives getInt 0, and
        // getXml(0) then throws inside createOnboardingStep.
        ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(
                ctx.getPackageName(), PackageManager.GET_META_DATA);
        Bundle md = ai.metaData;
        return md.getInt(ctx.getPackageName() + metaDataSuffix);
    }

    public OnboardingStep getOnBoarding(Activity context) {
        // Null when nothing is mapped to this activity.
        return (OnboardingStep) activityMap.get(context);
    }

    private static String stateKey(String group, String name) {
        // For example, group "home" and name "intro" give "OnBoardingManager_home_intro_state".
        return "OnBoardingManager_" + group + "_" + name + "_state";
    }

    private static PreferenceStore getStore() {
        return QuasatroApp.getStorage("OnBoardingManager");
    }

    private String getVariation(String group, String name) {
        //By default always return the "default" variation
        return "default";
    }

    private static void finishTimed(TimedOnBoarding dummy) {
        // Cancels the placeholder step that blockFor(time, anchor) started on its anchor.
        dummy.notifyFinished(OnboardingStep.STATE_FINISH_CANCELED);
    }

    private void unblock() {
        blocked = false;
    }

    private Application.ActivityLifecycleCallbacks createLifecycleCallbacks() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Events reach a step only when its own activity field is this activity. If the
                // step's destroy handler returns true, stopOnBoarding cancels it and removes its
                // mapping.
                OnboardingStep onbs = getOnBoarding(activity);
                if (onbs != null && onbs.activity == activity) {
                    if (onbs.notifyActivityDestroyed(activity)) {
                        stopOnBoarding(activity);
                    }
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                OnboardingStep onbs = getOnBoarding(activity);
                if (onbs != null && onbs.activity == activity) {
                    onbs.notifyActivityPaused(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                OnboardingStep onbs = getOnBoarding(activity);
                if (onbs != null && onbs.activity == activity) {
                    onbs.notifyActivityResumed(activity);
                }

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                OnboardingStep onbs = getOnBoarding(activity);
                if (onbs != null && onbs.activity == activity) {
                    onbs.notifyActivitySaveInstanceState(activity, bundle);
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                OnboardingStep onbs = getOnBoarding(activity);
                if (onbs != null && onbs.activity == activity) {
                    onbs.notifyActivityStarted(activity);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                OnboardingStep onbs = getOnBoarding(activity);
                if (onbs != null && onbs.activity == activity) {
                    onbs.notifyActivityStopped(activity);
                }
            }
        };
    }

    public static void resetOnBoarding(OnboardingStep step) {
        // A null step is ignored. Otherwise the flag is cleared first and then the step resets
        // itself.
        if (step != null) {
            clearDone(step.group, step.name);
            step.onReset();
        }
    }

    public static boolean clearDone(String group, String name) {
        String key = stateKey(group, name);
        getStore().putBoolean(key, false);
        return true;
    }

    public boolean start(FragmentActivity activity, String group, String name, boolean force) {
        return startOnBoarding(activity, group, name, force, null, null);
    }

    public boolean display(FragmentActivity activity, String group, String name, boolean force) {
        return start(activity, group, name, force);
    }

    public boolean start(FragmentActivity activity, String group, String name, boolean force, OnboardingStep.OnboardingListener listener) {
        return startOnBoarding(activity, group, name, force, null, listener);
    }

    public boolean start(FragmentActivity activity, String group, String name, boolean force, Object... args) {
        return startOnBoarding(activity, group, name, force, args, null);
    }

    public boolean startOnBoarding(FragmentActivity activity, String group, String name, boolean force, Object[] startArgs, OnboardingStep.OnboardingListener listener) {
        // force skips the done check. For example, an already shown step with force false gives
        // done true, and false is returned without creating anything.
        boolean done = !force && isDone(group, name);
        // A step already running here, or an active block, makes the call refuse.
        if (!done && activity != null && !isRunning(activity)) {
            OnboardingStep onboarding = createOnboardingStep(group, name);
            if (onboarding == null) return false;
            onboarding.callback = listener;
            // Mapped before its start runs, so getOnBoarding already finds the step during start.
            activityMap.put(activity, onboarding);
            // Steps always get a non-null argument array; it is empty when none were given.
            if (onboarding.start(this, activity, startArgs == null ? new Object[0] : startArgs)) {
                if (lifecycleCallbacks == null) {
                    lifecycleCallbacks = createLifecycleCallbacks();
                    activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
                }
                // The flag is written when the step starts, so a step cancelled later still counts
                // as done.
                getStore().putBoolean(stateKey(group, name), true);
            }
            // True whenever a step was created and mapped, even if its start returned false. In
            // that case no callbacks are registered and no flag is set.
            return true;
        }
        return false;
    }

    /**
     * The stop that leaves no mapped step unregisters the shared callbacks. The next successful
     * start registers them again.
     */
    public void stopOnBoarding(Activity activity) {
        OnboardingStep onbs = getOnBoarding(activity);
        // The step is notified as cancelled before its mapping is dropped.
        if (onbs != null)
            onbs.notifyFinished(OnboardingStep.STATE_FINISH_CANCELED);
        activityMap.remove(activity);
        if (activityMap.isEmpty()) {
            QuasatroApp.getInstance().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            lifecycleCallbacks = null;
        }
    }

    public boolean attach(OnboardingStep step, FragmentActivity activity) {
        if (isRunning(activity)) {
            return false;
        } else {
            // Moving a step drops the mapping to its previous activity, so it is never mapped
            // twice.
            if (step.getActivity() != null)
                activityMap.remove(step.getActivity());
            activityMap.put(activity, step);
            step.activity = activity;
            return true;
        }
    }

    public void stopIfRunning(Activity activity) {
        if (isRunning(activity)) {
            stopOnBoarding(activity);
        }
    }

    public void dispatchEvent(Activity activity, int what, Bundle data) {
        OnboardingStep onboarding = getOnBoarding(activity);
        if (onboarding != null) {
            onboarding.onEventDispatched(what, data);
        }
    }

    public boolean isRunning(Activity activity) {
        // A global block answers true before any lookup.
        if (blocked) return true;
        OnboardingStep onbs = getOnBoarding(activity);
        return onbs != null && onbs.isRunning();
    }

    public boolean isOnboardingRunning(Activity activity) {
        return isRunning(activity);
    }

    public boolean isRunningFor(String group, String name) {
        OnboardingStep onboarding;
        // Linear scan over every mapped step; a step matches only while its own isRunning is true.
        for (Object o : activityMap.values()) {
            onboarding = (OnboardingStep) o;
            if (Objects.equals(onboarding.group, group)
                    && Objects.equals(onboarding.name, name)
                    && onboarding.isRunning()
            ) {
                return true;
            }
        }
        return false;
    }

    public void markFinished(OnboardingStep onboardingStep) {
        // Writes the same key as markDone, so isDone reports true afterwards.
        getStore().putBoolean(stateKey(onboardingStep.getGroup(), onboardingStep.getName()), true);
    }

    public void blockFor(long time) {
        blockFor(time, null);
    }

    public void blockFor(long time, FragmentActivity anchor) {
        // Zero or negative durations do nothing.
        if (time <= 0L) return;
        if (anchor != null) {
            // With an anchor, only that activity gets a placeholder step, cancelled through
            // finishTimed after the delay. Without an anchor the whole manager is blocked until
            // unblock runs.
            final TimedOnBoarding dummy = new TimedOnBoarding();
            dummy.start(this, anchor, new Object[0]);
            handler.postDelayed(() -> finishTimed(dummy), time);
        } else {
            blocked = true;
            handler.postDelayed(this::unblock, time);
        }
    }

    public boolean start(FragmentActivity activity, String group, String name) {
        return start(activity, group, name, null);
    }

    public boolean start(FragmentActivity activity, String group, String name, OnboardingStep.OnboardingListener listener) {
        return start(activity, group, name, false, listener);
    }

    /**
     * Placeholder step with empty start and reset hooks, created only by blockFor with an anchor.
     */
    static class TimedOnBoarding extends OnboardingStep {

        @Override
        protected void onStarted(FragmentActivity activity) {

        }

        @Override
        public void onReset() {

        }
    }
}
