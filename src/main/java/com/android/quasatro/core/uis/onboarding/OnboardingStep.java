/*
 * Base class for one onboarding step that an OnBoardingManager runs on a FragmentActivity. start
 * stores the manager and activity and reports onPrepare and onPrepared to the listener around the
 * onPrepare hook. It then either locks the orientation if requested and calls onStarted, or
 * finishes with STATE_FINISH_FAILED_PREPARING. notifyFinished is the single exit: it records the
 * state, clears the step or marks it done, restores orientation, informs the listener and then
 * detaches manager, listener and activity. A main-thread Handler carries delayed work, and
 * lifecycle events from the manager reach overridable hooks.
 */
package com.android.quasatro.core.uis.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.utils.PayLoad;

import app.util2.ScreenUtils;

public abstract class OnboardingStep {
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
    PayLoad executionPayLoad;
    private int finishState = STATE_FINISH_PENDING;
    public OnboardingListener callback;
    Throwable error;
    OnBoardingManager manager;
    boolean finishOnActivityDestroyedEnable = true;
    /**
     * Bound to the main looper, so posted runnables run on the UI thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Orientation to restore at finish, as returned by ScreenUtils.toggleOrientationLock when the
     * lock is applied.
     */
    int originalScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    boolean keepScreenOrientationEnable = false;

    /**
     * Listener calls are skipped unless both manager and callback are set, and after
     * notifyFinished neither is.
     */
    private void dispatchFinished(int state, Object... payload) {
        if (manager != null && callback != null)
            callback.onOnboardingFinished(this, state, new PayLoad(payload));
    }

    private void dispatchPrepare() {
        if (manager != null && callback != null)
            callback.onPrepare(this);
    }

    private void dispatchPrepared() {
        if (manager != null && callback != null)
            callback.onPrepared(this);
    }

    private void dispatchStarted() {
        if (manager != null && callback != null)
            callback.onOnboardingStarted(this);
    }

    public <T extends FragmentActivity> T getActivity() {
        return (T) activity;
    }

    public Throwable getError() {
        return error;
    }

    public PayLoad getExecutionPayLoad() {
        return executionPayLoad;
    }

    public String getGroup() {
        return group;
    }

    public Handler getHandler() {
        return mHandler;
    }

    public OnBoardingManager getManager() {
        return manager;
    }

    public String getName() {
        return name;
    }

    public String getVariation() {
        return variation;
    }

    public boolean isFinishOnActivityDestroyedEnable() {
        return finishOnActivityDestroyedEnable;
    }

    public boolean isFinished() {
        // True only while an activity is attached; once notifyFinished drops it, this and
        // isRunning both report false.
        return isStarted() && finishState != STATE_FINISH_PENDING;
    }

    public boolean isKeepScreenOrientationEnable() {
        return keepScreenOrientationEnable;
    }

    public boolean isRunning() {
        return !isFinished() && isStarted();
    }

    public boolean isStarted() {
        return activity != null;
    }

    /**
     * The returned flag tells the caller whether destruction was set to end the step.
     */
    boolean notifyActivityDestroyed(Activity activity) {
        if (finishOnActivityDestroyedEnable && !isFinished())
            notifyFinished(STATE_FINISH_CANCELED);
        onActivityDestroyed(activity);
        return finishOnActivityDestroyedEnable;
    }

    void notifyActivityPaused(Activity activity) {
        onActivityPaused(activity);
    }

    void notifyActivityResumed(Activity activity) {
        onActivityResumed(activity);
    }

    void notifyActivitySaveInstanceState(Activity activity, Bundle outState) {
        onActivitySaveInstanceState(activity, outState);
    }

    void notifyActivityStarted(Activity activity) {
        onActivityStarted(activity);
        // The listener hears of the start only after the subclass hook has run.
        dispatchStarted();
    }

    void notifyActivityStopped(Activity activity) {

        onActivityStopped(activity);
    }

    protected void notifyFailed(Throwable e) {
        this.error = e;
        onFailed(e);
        // Failure always ends through notifyFinished, which ignores it unless the step is running.
        notifyFinished(STATE_FINISH_PROCESS_FAILED);
    }

    protected final void notifyFinished(int state, Object... payload) {

        // Ignored unless the step is started and pending, so repeated or late finishes do nothing.
        if (!isRunning())
            return;

        this.finishState = state;
        // onFinished decides whether progress persists: false clears it in OnBoardingManager, true
        // records the step as finished in its manager.
        if (!onFinished(state))
            OnBoardingManager.clearDone(group, name);
        else
            manager.markFinished(this);
        // Orientation is only restored when it was locked and the activity is not finishing.
        if (keepScreenOrientationEnable && !activity.isFinishing())
            activity.setRequestedOrientation(originalScreenOrientation);
        // Must come before the fields are nulled below, since dispatchFinished needs both manager
        // and callback.
        dispatchFinished(state, payload);
        mHandler.removeCallbacks(null);
        // The manager drops its entry for this activity before the step detaches from it.
        manager.activityMap.remove(activity);
        manager = null;
        callback = null;
        activity = null;

    }

    protected void onActivityDestroyed(Activity activity) {
        // Drops every pending post and message; subclasses that override this should call super to
        // keep that.
        mHandler.removeCallbacksAndMessages(null);
    }

    protected void onActivityPaused(Activity activity) {

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    protected void onActivityResumed(Activity activity) {

    }

    protected void onActivitySaveInstanceState(Activity activity, Bundle out) {

    }

    protected void onActivityStarted(Activity activity) {

    }

    protected void onActivityStopped(Activity activity) {

    }

    protected void onEventDispatched(int event, Bundle data) {

    }

    protected void onFailed(Throwable e) {

    }

    /**
     * Example: STATE_FINISH_COMPLETED or STATE_FINISH_CANCELED returns true and marks the step
     * finished; STATE_FINISH_INTERRUPTED returns false and clears it.
     */
    protected boolean onFinished(int state) {
        switch (state) {
            case STATE_FINISH_INTERRUPTED:
            case STATE_FINISH_FAILED_PREPARING:
                return false;
        }
        return true;
    }

    protected void onPaused() {

    }

    protected boolean onPrepare(FragmentActivity activity, Object[] payload) {

        return activity != null;
    }

    public abstract void onReset();

    protected void onRestart() {

    }

    protected abstract void onStarted(FragmentActivity activity);

    public void post(Runnable runnable) {

        if (runnable != null) mHandler.post(runnable);
    }

    public void postDelayed(Runnable runnable, long millis) {

        if (runnable != null) mHandler.postDelayed(runnable, millis);
    }

    public void removeCallbacks(Runnable runnable) {

        mHandler.removeCallbacks(runnable);
    }

    /**
     * reset and restart clear the result and error the same way and differ only in the hook they
     * call: the abstract onReset or the optional onRestart.
     */
    protected void reset() {

        this.finishState = STATE_FINISH_PENDING;
        this.error = null;

        OnBoardingManager.resetOnBoarding(this);
        onReset();
    }

    protected void restart() {

        this.finishState = STATE_FINISH_PENDING;
        this.error = null;

        OnBoardingManager.resetOnBoarding(this);
        onRestart();
    }

    public void setFinishOnActivityDestroyedEnable(boolean finishOnActivityDestroyedEnable) {
        this.finishOnActivityDestroyedEnable = finishOnActivityDestroyedEnable;
    }

    public void setKeepScreenOrientationEnable(boolean enable) {
        this.keepScreenOrientationEnable = enable;
        // Locks at once only when a live activity is attached; otherwise start applies the lock
        // when the step begins.
        if (isStarted() && activity != null && !activity.isFinishing())
            this.originalScreenOrientation = ScreenUtils.toggleOrientationLock(activity);
    }

    boolean start(OnBoardingManager manager, FragmentActivity activity, Object[] payload) {
        this.manager = manager;
        this.activity = activity;

        dispatchPrepare();
        // The raw payload stays available through getExecutionPayLoad for the whole run.
        executionPayLoad = new PayLoad(payload);
        boolean ok = onPrepare(activity, payload);
        // onPrepared is sent whatever onPrepare returned.
        dispatchPrepared();
        if (ok) {
            this.finishState = STATE_FINISH_PENDING;
            if (keepScreenOrientationEnable)
                originalScreenOrientation = ScreenUtils.toggleOrientationLock(activity);
            onStarted(activity);
        } else
            notifyFinished(STATE_FINISH_FAILED_PREPARING);

        return ok;
    }

    public interface OnboardingListener {
        default void onOnboardingStarted(OnboardingStep step) {
        }

        default void onPrepare(OnboardingStep step) {
        }

        default void onPrepared(OnboardingStep step) {
        }

        void onOnboardingFinished(OnboardingStep step, int state, PayLoad payLoad);
    }
}
