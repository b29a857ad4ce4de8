/*
 * Runs at most one trick at a time on a lazily created shared instance. trigger finds the trick's
 * definition in an XML resource named by application meta-data, builds its class by reflection,
 * starts it and saves a per group/name flag in preferences. While a trick is held, an activity
 * lifecycle callback registered on the application passes events for the trick's own activity to
 * the trick. Destroying that activity, cancel or terminate ends the trick, unregisters the
 * callback and clears it. reset clears the saved flag so the trick can fire again.
 */
package com.android.quasatro.core.uis.Tricks;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.engines.AndroidQuasatro;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.memories.Preferences;

import org.xmlpull.v1.XmlPullParser;

/**
 * This class help to manage tricks
 */

public final class TricksManager extends TrickStateStore {
    /**
     * Shared instance, created by whichever of getInstance or initialize runs first.
     */
    static TricksManager instance;
    static final String TAG = "TricksManager";
    private static final String DEFAULT_VARIATION = "default";
    /**
     * Set only while registered with the application; trigger registers it once and terminate sets
     * it back to null.
     */
    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;
    /**
     * Current trick, set in trigger before start is called, so it stays set even if start returns
     * false; terminate sets it to null.
     */
    Trick trick;


    /**
     * Replaced by every trigger call made while not busy, even when no trick ends up starting.
     */
    StateListener listener;


    /**
     * Appended to the package name to form the meta-data key, e.g. package "a.b" gives key
     * "a.b.TRICKS".
     */
    final String META_DATA_TRICKS_NAME = ".TRICKS";

    public interface StateListener {

        int STATE_FAILED = 0, STATE_SUCCEED = 1;


        void onTrickStarted(Trick trick);

        void onTrickFinished(Trick trick, int state);

        void onPrepare();

        void onPrepared();
    }


    /*=====================Activity callback================
     * -----------------------------------------------*/
    private Application.ActivityLifecycleCallbacks newActivityLifecycleCallbacks() {
        // Each callback acts only when the activity is the trick's own, compared by identity.
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {

                if (trick != null && trick.activity == activity)
                    trick.notifyActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {

                if (trick != null && trick.activity == activity)
                    trick.notifyActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                if (trick != null && trick.activity == activity)
                    trick.notifyActivityPaused(activity);


            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (trick != null && trick.activity == activity)
                    trick.notifyActivityStopped(activity);

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                if (trick != null && trick.activity == activity)
                    trick.notifyActivitySaveInstanceState(activity, bundle);

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

                // After the trick sees its activity destroyed, terminate cancels it and
                // unregisters these callbacks.
                if (trick != null && trick.activity == activity) {
                    trick.notifyActivityDestroyed(activity);
                    terminate();
                }


            }
        };
    }


    /**
     * Check if there is a trick running
     */
    public boolean isBusy() {
        // A finished trick that is still held does not count as busy, so a new trigger may replace
        // it.
        return trick != null && trick.isRunning();
    }

    public boolean isCompleted() {
        return trick != null && trick.isFinished();
    }

    public Trick getTrick() {
        return trick;
    }


    public boolean trigger(FragmentActivity activity,
                           String group,
                           String name) {
        return trigger(activity, group, name, null);
    }

    public boolean trigger(FragmentActivity activity,
                           String group,
                           String name, boolean force) {
        return trigger(activity, group, name, force, null);
    }

    public boolean trigger(FragmentActivity activity,
                           String group,
                           String name, StateListener stateListener) {
        return trigger(activity, group, name, false, stateListener);
    }


    public boolean trigger(FragmentActivity activity,
                           String group,
                           String name, boolean force, StateListener stateListener) {
        // The shorter overloads all end here, with no anchor view and no extras.
        return trigger(activity, null, group, name, null, force, stateListener);

    }


    public boolean trigger(FragmentActivity activity, View ancher,
                           String group,
                           String name,
                           com.quasatro.core.utils.Bundle extras,
                           boolean force,
                           StateListener listener) {

        // While a trick runs, returns false and leaves the listener and current trick untouched.
        if (!isBusy()) {

            this.listener = listener;

            Trick trick = createTrick(group, name);

            // A pair already saved as triggered is skipped unless force is true; the variation
            // passed has no effect on that check.
            if (trick != null && (force || !wasTriggered(group, name, trick.variation))) {
                this.trick = trick;

                // An empty bundle is passed when extras is null, so start never receives null
                // extras.
                if (trick != null &&
                        trick.start(this,
                                activity,
                                ancher,
                                extras != null ? extras : new com.quasatro.core.utils.Bundle())) {

                    // Registers only when no callbacks are held, so repeated triggers add no
                    // duplicate registrations.
                    if (mActivityLifecycleCallbacks == null) {
                        mActivityLifecycleCallbacks = newActivityLifecycleCallbacks();
                        activity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);

                    }
                    // The triggered flag is saved only when start returns true.
                    getPreferences().save(getTrickStatePersistenceEntry(group, name), true);


                }

                // True means a definition matched and was not skipped, even if start returned
                // false.
                return true;

            }
        }
        return false;
    }


    /**
     * The key uses group and name only; a pair never saved reads as false.
     */
    public static boolean wasTriggered(String group, String name, String variation) {
        String key = getTrickStatePersistenceEntry(group, name);

        return getPreferences().loadBoolean(key, false);
    }


    private static Preferences getPreferences() {
        return AndroidQuasatro.preferences(TAG);
    }

    /**
     * E.g. group "intro" and name "menu" give "TricksManager_intro_menu_state".
     */
    private static String getTrickStatePersistenceEntry(String group, String name) {

        return TAG + "_" + group + "_" + name + "_state";
    }

    /**
     * Returns "default" whatever the arguments.
     */
    private String getVariation(String group, String name) {
        return DEFAULT_VARIATION;
    }

    private Trick createTrick(String group,
                              String name

    ) {

        XmlResourceParser parser = null;
        try {

            String variation = getVariation(group, name);
            int res = getMetaDataTrickResource();
            parser = AndroidQuasatro.getInstance().getResources().getXml(res);
            // Moves past the start of the document so the loop begins at the first real event.
            parser.next();

            // Walks every event until the document ends; the first matching element wins.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG
                        &&
                        Trick.TAG.equals(parser.getName())) {

                    AttributeSet attributes = Xml.asAttributeSet(parser);

                    String trickGroup = attributes.getAttributeValue(null, "group");
                    String trickName = attributes.getAttributeValue(null, "name");
                    String trickClass = attributes.getAttributeValue(null, "class");
                    String trickVariation = attributes.getAttributeValue(null, "variation");
                    String trickData = attributes.getAttributeValue(null, "data");

                    // An element without a variation attribute matches any variation, otherwise it
                    // must equal the requested one. A null name or group throws here, and the
                    // catch below turns that into null.
                    if (name.equals(trickName) &&
                            group.equals(trickGroup) && (trickVariation == null || trickVariation.equals(variation))
                    ) {
                        // The class must load and have an accessible no-argument constructor, and
                        // must be a Trick, or the exception is caught and null is returned. The
                        // requested variation is stored, not the element's own.
                        Trick t = (Trick) Class.forName(trickClass).newInstance();
                        t.name = trickName;
                        t.group = trickGroup;
                        t.variation = variation;
                        t.data = trickData;
                        return t;

                    }

                }

                parser.next();

            }
        } catch (Exception e) {
            // Any failure, such as missing meta-data, resource or class, is printed and gives
            // null, so trigger returns false.
            e.printStackTrace();
        } finally {
            // Closes the parser on every path, including the early return of a match.
            if (parser != null)
                parser.close();
        }

        return null;
    }

    private int getMetaDataTrickResource() throws PackageManager.NameNotFoundException {
        Context context = AndroidQuasatro.getInstance();

        // getInt gives 0 when the key is absent, which makes getXml throw; that exception and a
        // null metaData bundle are both caught in createTrick.
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(context.getPackageName() + META_DATA_TRICKS_NAME);

    }


    public void notifyActivityResult(int requestCode,
                                     int resultCode,
                                     Intent data) {
        if (trick != null) {
            // Ignored when no trick is held.
            trick.onActivityResult(requestCode, resultCode, data);


        }
    }


    public void dispatchEvent(int event, com.quasatro.core.utils.Bundle extras) {
        if (trick != null)
            this.trick.onEventDispatched(event, extras);

    }


    /**
     * Reset the given trick
     *
     * @param name  the trick name
     * @param group the group name
     * @return true
     */
    public static boolean reset(String group, String name) {

        String key = getTrickStatePersistenceEntry(group, name);
        // Saves false rather than removing the entry; wasTriggered then reads false and trigger
        // can fire the pair again.
        getPreferences().save(key, false);


        // Returns true on every call.
        return true;
    }

    public static void reset(Trick trick) {
        if (trick != null) {

            reset(trick.group, trick.name);
            // The saved flag is cleared before the trick is told it was reset.
            trick.onReset();
        }
    }

    /**
     * Reset the current trick
     */
    public void reset() {

        // Does nothing when no trick is held.
        reset(this.trick);
    }

    /**
     * Cancel the current trick
     */
    public void cancel() {

        // Only a running trick is cancelled; a finished one that is still held is left alone.
        if (isBusy()) {
            terminate();


        }

    }


    public static TricksManager getInstance() {

        if (instance == null) {
            instance = new TricksManager();

        }
        return instance;
    }

    public static TricksManager initialize(CompletionListener<Boolean> readyListener) {

        // If an instance already exists from either method, init is not called and readyListener
        // is not used.
        if (instance == null) {
            instance = new TricksManager();

            instance.init(readyListener);

        }
        return instance;
    }

    private void init(CompletionListener<Boolean> readyListener) {


    }

    public void terminate() {

        // The trick, if any, is reported as cancelled before being dropped.
        if (trick != null)
            trick.notifyFinished(Trick.STATE_FINISH_CANCELED);

        AndroidQuasatro.getInstance().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        // Clearing the field lets the next successful trigger register callbacks again.
        this.mActivityLifecycleCallbacks = null;
        this.trick = null;
    }

}
