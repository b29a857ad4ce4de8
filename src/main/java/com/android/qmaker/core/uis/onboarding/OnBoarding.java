/*
 * Base class for an onboarding flow that runs on top of a FragmentActivity and is driven by an
 * OnBoardingManager. start attaches the manager and activity, runs the prepare step, then either
 * calls onStarted or finishes with STATE_FINISH_FAILED_PREPARING. The activity lifecycle then
 * reaches subclasses through the package-private notify methods. Each run ends in finish, which
 * records the state, may reset the stored progress, reports to the Callback and detaches the
 * activity and manager. A main-thread Handler lets subclasses schedule work that is dropped when
 * the run ends or the activity is destroyed.
 */
package com.android.qmaker.core.uis.onboarding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;

public abstract class OnBoarding {
    public static final String TAG = "onboarding";
    FragmentActivity activity;
    public Callback callback;
    String name;
    String group;
    String variation;
    OnBoardingManager manager;
    /**
     * STATE_FINISH_PENDING means there is no outcome yet; the other states are passed to
     * onFinished and to Callback.onOnboardingFinished.
     */
    public static final int STATE_FINISH_PENDING = -1;
    public static final int STATE_FINISH_FAILED_PREPARING = 1;
    public static final int STATE_FINISH_COMPLETED = 2;
    public static final int STATE_FINISH_INTERRUPTED = 3;
    public static final int STATE_FINISH_CANCELED = 4;
    public static final int STATE_FINISH_PROCESS_FAILED = 5;
    private int finishState = STATE_FINISH_PENDING;
    Throwable error;
    boolean finishOnActivityDestroyedEnable = true;
    /**
     * Bound to the main Looper, so posted runnables run on the main thread whichever thread posts
     * them.
     */
    private Handler mHandler;

    public OnBoarding() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }

    public String getVariation() {
        return variation;
    }

    /**
     * True for a started run with a recorded outcome; because finish clears activity, this reads
     * false once finish has completed.
     */
    public boolean isFinished() {
        return isStarted() && finishState != STATE_FINISH_PENDING;
    }

    public boolean isFinishOnActivityDestroyedEnable() {
        return finishOnActivityDestroyedEnable;
    }

    public void setFinishOnActivityDestroyedEnable(boolean finishOnActivityDestroyedEnable) {
        this.finishOnActivityDestroyedEnable = finishOnActivityDestroyedEnable;
    }

    public interface Callback {
        void onPrepare(OnBoarding onboarding);
        void onPrepared(OnBoarding onboarding);
        void onOnboardingStarted(OnBoarding onboarding);
        void onOnboardingFinished(OnBoarding onboarding, int result);
    }

    /**
     * Clears the finish state and error, calls OnBoardingManager.reset(group, name), and only then calls
     * the subclass hook.
     */
    protected void reset() {
        finishState = STATE_FINISH_PENDING;
        error = null;
        OnBoardingManager.reset(group, name);
        onReset();
    }

    public abstract void onReset();
    /**
     * Ignored unless a run is in progress, so a run finishes at most once, and calls made before
     * start or after finish do nothing.
     */
    protected final void notifyFinished(int state){
        if(!isRunning()){
            return;
        }
        finish(state);
    }

    private void finish(int state){
        finishState = state;

        // By default every state except STATE_FINISH_INTERRUPTED returns true; a false result
        // calls OnBoardingManager.reset for this group and name.
        if(!onFinished(state)) {
            OnBoardingManager.reset(getGroup(), getName());
        }
        // The callback is dispatched before manager is cleared, because each dispatch method skips
        // the callback when manager is null.
        dispatchOnboardingFinished(state);
        mHandler.removeCallbacksAndMessages(null);
        activity = null;
        manager = null;
    }
    /**
     * The error is stored before finishing, so getError already returns it when the callback
     * receives STATE_FINISH_PROCESS_FAILED.
     */
    protected void notifyFailed(Throwable e){
        error = e;
        onFailed(e);
        notifyFinished(STATE_FINISH_PROCESS_FAILED);
    }

    /**
     * Each activity start dispatches onOnboardingStarted, after the subclass hook has run.
     */
    void notifyActivityStarted(Activity activity) {
        onActivityStarted(activity);
        dispatchOnboardingStarted();
    }

    void notifyActivityResumed(Activity activity) {
        onActivityResumed(activity);
    }

    void notifyActivityPaused(Activity activity) {
        onActivityPaused(activity);
    }

    void notifyActivityStopped(Activity activity) {
        onActivityStopped(activity);
    }

    void notifyActivitySaveInstanceState(Activity activity, Bundle outState) {
        onActivitySaveInstanceState(activity, outState);
    }

    /**
     * When the flag is on, a flow that has not finished ends as STATE_FINISH_CANCELED before the
     * subclass hook runs; the flag is returned to the caller.
     */
    boolean notifyActivityDestroyed(Activity activity){
        if (finishOnActivityDestroyedEnable && !isFinished()) {
            notifyFinished(STATE_FINISH_CANCELED);
        };
        onActivityDestroyed(activity);
        return finishOnActivityDestroyedEnable;
    }

    protected void onActivityResumed(Activity activity){

    }
    protected void onActivityPaused(Activity activity){

    }
    protected void onActivityStopped(Activity activity){

    }
    protected void onActivityStarted(Activity activity){

    }
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState){

    }
    /**
     * Drops pending posted runnables; a subclass that overrides this has to call super to keep
     * that behaviour.
     */
    protected void onActivityDestroyed(Activity activity){
        mHandler.removeCallbacksAndMessages(null);
    }
    protected abstract void onStarted(FragmentActivity activity);
    protected void onPaused(){}
    protected boolean onFinished(int state){
        return state != STATE_FINISH_INTERRUPTED;
    }
    protected void onFailed(Throwable error) {}
    protected void onEventDispatched(int eventName,Bundle data){

    }
    /**
     * Manager and activity are set first so that isStarted is true and the prepare callbacks get
     * dispatched. onPrepared is dispatched whether or not preparing succeeds, before the outcome
     * is acted on.
     */
    boolean start(final OnBoardingManager manager, FragmentActivity activity, Object[] data){
        this.manager = manager;
        this.activity  = activity;
        dispatchOnboardingPrepare();
        boolean prepared = onPrepare(activity, data);
        dispatchOnboardingPrepared();
        if(prepared) {
            finishState = STATE_FINISH_PENDING;
            onStarted(activity);
        }else {
            finish(STATE_FINISH_FAILED_PREPARING);
        }
        return prepared;
    }

    /**
     * The default prepare succeeds whenever an activity was given; data is not used here.
     */
    protected boolean onPrepare(FragmentActivity activity, Object[] data){
        return activity != null;
    }
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public Throwable getError() {
        return error;
    }
    public static class Description{
        public final String name;
        public final String cLass;
        public final String group;

        /**
         * cLass holds a class name as text; the parameter order is group, name, cLass, which
         * differs from the field order.
         */
        public Description(String group, String name, String cLass) {
            this.name = name;
            this.group = group;
            this.cLass = cLass;
        }
    }

    public OnBoardingManager getManager() {
        return manager;
    }

    /**
     * The caller chooses T; a wrong choice fails with ClassCastException at the point where the
     * result is used.
     */
    @SuppressWarnings("unchecked")
    public <T extends FragmentActivity> T getActivity() {
        return (T) activity;
    }

    public boolean isRunning(){
        return !isFinished() && isStarted();
    }

    public boolean isStarted(){
        return activity != null;
    }

    /**
     * The four dispatch methods call the Callback only while a manager is attached, and they copy
     * the fields into locals before testing them.
     */
    private void dispatchOnboardingFinished(int result) {
        final OnBoardingManager manager = this.manager;
        if(manager == null){
            return;
        }
        final Callback callback = this.callback;
        if(callback != null) {
            callback.onOnboardingFinished(this, result);
        }
    }

    private void dispatchOnboardingPrepare() {
        final OnBoardingManager manager = this.manager;
        if(manager == null){
            return;
        }
        final Callback callback = this.callback;
        if(callback != null) {
            callback.onPrepare(this);
        }
    }

    private void dispatchOnboardingPrepared() {
        final OnBoardingManager manager = this.manager;
        if(manager == null){
            return;
        }
        final Callback callback = this.callback;
        if(callback != null) {
            callback.onPrepared(this);
        }
    }

    private void dispatchOnboardingStarted() {
        final OnBoardingManager manager = this.manager;
        if(manager == null){
            return;
        }
        final Callback callback = this.callback;
        if(callback != null) {
            callback.onOnboardingStarted(this);
        }
    }

    public void post(Runnable runnable){
        if (runnable != null) {
            mHandler.post(runnable);
        }
    }

    public void postDelayed(Runnable runnable, long delay){
        if (runnable != null) {
            mHandler.postDelayed(runnable, delay);
        }
    }

    public void removeCallbacks(Runnable runnable){
        mHandler.removeCallbacks(runnable);
    }

    public Handler getHandler() {
        return mHandler;
    }
}
