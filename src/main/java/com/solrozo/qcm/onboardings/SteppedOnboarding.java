/*
 * Base for onboarding steps that keep a numeric step index, which starts at -1 and may be preset
 * from a leading Integer extra in onPrepare. onStarted advances the index by one. Every change
 * goes through moveToStep, which notifies subclasses through onStepChanged. The index is saved
 * under EXTRA_STEP with the instance state and logged with the result when the step finishes.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.engines.QcmMaker;

abstract class SteppedOnboarding extends OnboardingStep {
    public static final String EXTRA_STEP = "com.solrozo.qcm.onboardings.SteppedOnboarding.STEP";

    private int step = -1;


    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] extras) {
        // Only an Integer in the first slot sets the index; any other extras leave it at its
        // current value.
        if(extras.length > 0 && extras[0] instanceof Integer){
            step = ((Integer)extras[0]);
        }
        return onPrepare(activity, step, extras);
    }

    protected boolean onPrepare(FragmentActivity activity, int step, Object[] extras){
        return super.onPrepare(activity, extras);
    }

    public int getStep() {
        return step;
    }

    public int moveToNextStep(){
        return moveToStep(step + 1);
    }

    public int moveToPreviousStep(){
        return moveToStep(step - 1);
    }

    /**
     * Any int is accepted, so moving back from 0 gives -1. The field is updated before
     * onStepChanged, so getStep() inside the callback already returns newStep.
     */
    public int moveToStep(int newStep){
        int prevStep = step;
        step = newStep;
        onStepChanged(prevStep, newStep);
        return newStep;
    }

    abstract void onStepChanged(int prevStep, int newStep);

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        outState.putInt(EXTRA_STEP, step);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        // With no extras the index goes from -1 to 0 here; with the extra {5} it goes from 5 to 6.
        moveToNextStep();
    }


    @Override
    protected boolean onFinished(int result) {
        // Logged before the base class finishes, with the index the user reached.
        QcmMaker.getAnalytics().logOnboardingStep(this, result, getStep());
        return super.onFinished(result);
    }
}
