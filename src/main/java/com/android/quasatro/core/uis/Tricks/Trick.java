/*
 * Base for a one-shot UI step bound to a FragmentActivity: start attaches the activity and runs
 * onPrepare, then either calls onTriggered or finishes with STATE_FINISH_FAILED_PREPARING. A trick
 * counts as running while it holds an activity and its finish state is still pending.
 * notifyFinished records the state, asks onFinished whether to keep stored progress, and detaches
 * the activity. The package-private notifyActivity methods forward lifecycle events to the
 * abstract hooks, and a destroyed activity cancels an unfinished trick.
 */
package com.android.quasatro.core.uis.Tricks;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.utils.Bundle;

import java.util.HashMap;

public abstract class Trick {
    public static final int STATE_FINISH_PENDING = -1;
    public static final int STATE_FINISH_COMPLETED = 2;
    public static final int STATE_FINISH_FAILED_PREPARING = 1;
    public static final int STATE_FINISH_INTERRUPTED = 3;
    public static final int STATE_FINISH_CANCELED = 4;
    public static final int STATE_FINISH_PROCESS_FAILED = 5;
    public static final String TAG = "onboarding";
    FragmentActivity activity;
    String group;
    String name;
    String variation;
    String data;
    /**
     * Stays STATE_FINISH_PENDING until notifyFinished stores a final state; reset puts it back.
     */
    private int finishState = STATE_FINISH_PENDING;
    Bundle params = new Bundle();
    Throwable error;
    TrickStateStore manager;

    public <T extends FragmentActivity> T getActivity() {
        return (T) activity;
    }

    public String getData() {
        return data;
    }

    public Throwable getError() {
        return error;
    }

    public String getGroup() {
        return group;
    }

    public TrickStateStore getManager() {
        return null;
    }

    public String getName() {
        return name;
    }

    public Bundle getParams() {
        return new Bundle(params);
    }

    public String getVariation() {
        return variation;
    }

    /**
     * Pending is the only unfinished state; after finishing, isStarted also becomes false because
     * notifyFinished drops the activity.
     */
    public boolean isFinished() {
        return finishState != STATE_FINISH_PENDING;
    }

    public boolean isRunning() {
        return !isFinished() && isStarted();
    }

    public boolean isStarted() {
        return activity != null;
    }

    /**
     * Cancellation goes through notifyFinished, so it only takes effect while running; the hook
     * receives the event either way.
     */
    void notifyActivityDestroyed(Activity activity) {
        if (!isFinished())
            notifyFinished(STATE_FINISH_CANCELED);
        onActivityDestroyed(activity);
    }

    void notifyActivityPaused(Activity activity) {
        onActivityPaused(activity);
    }

    void notifyActivityResumed(Activity activity) {

        onActivityResumed(activity);
    }

    void notifyActivitySaveInstanceState(Activity activity, android.os.Bundle outState) {


        onActivitySaveInstanceState(activity, outState);
    }

    void notifyActivityStarted(Activity activity) {

        onActivityStarted(activity);
    }

    void notifyActivityStopped(Activity activity) {

        onActivityStopped(activity);
    }

    protected void notifyFailed(Throwable e) {

        this.error = e;
        onFailed(e);
    }

    protected void notifyFinished(int state) {

        // Does nothing unless the trick is started and pending, so a second finish or a finish
        // before start is ignored.
        if (!isRunning())
            return;

        this.finishState = state;
        // A false answer from onFinished wipes the stored state for this group and name; by
        // default only STATE_FINISH_INTERRUPTED does so.
        if (!onFinished(state))
            TrickStateStore.clearTrickState(group, name);
        activity = null;
    }

    protected abstract void onActivityDestroyed(Activity activity);

    protected abstract void onActivityPaused(Activity activity);

    protected abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    protected abstract void onActivityResumed(Activity activity);

    protected abstract void onActivitySaveInstanceState(Activity activity, android.os.Bundle out);

    protected abstract void onActivityStarted(Activity activity);

    protected abstract void onActivityStopped(Activity activity);


    protected void onEventDispatched(int event, Bundle data) {

    }

    protected void onFailed(Throwable e) {

    }

    protected boolean onFinished(int state) {
        return state != STATE_FINISH_INTERRUPTED;
    }

    protected void onPaused() {

    }

    /**
     * The default only requires an activity; a false result makes start finish with
     * STATE_FINISH_FAILED_PREPARING.
     */
    protected boolean onPrepare(FragmentActivity activity, HashMap<String, Object> params) {

        return activity != null;
    }

    public abstract void onReset();

    protected abstract void onTriggered(Activity activity, View source, Bundle params);

    /**
     * Clears the result and error, resets stored state through TrickStateStore, then lets the
     * subclass reset itself.
     */
    protected void reset() {

        this.finishState = STATE_FINISH_PENDING;
        this.error = null;

        TrickStateStore.resetTrick(this);
        onReset();
    }

    boolean start(TrickStateStore manager, FragmentActivity activity, View source, Bundle params) {


        // Set before onPrepare so that isRunning holds and a failed preparation can still get
        // through notifyFinished.
        this.activity = activity;

        boolean ok = onPrepare(activity, params);

        if (ok) {
            this.finishState = STATE_FINISH_PENDING;
            onTriggered(activity, source, params);
        } else
            notifyFinished(STATE_FINISH_FAILED_PREPARING);

        return ok;
    }
}
