/*
 * A welcome step that hands off to a follow-up onboarding. onStarted finishes it at once as
 * interrupted, and onFinished then waits 500 ms and starts "welcome_v1" in DUAL workspace mode or
 * "welcome_v2" otherwise on "home", passing the vars saved by onPrepare. When that onboarding
 * ends, its reason is passed to notifyFinished, and this step is marked done unless the reason was
 * interruption.
 */
package com.solrozo.qcm.onboardings;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.utils.PayLoad;

public class WelcomeOnboarding extends OnboardingStep {
    public static final String NAME = "welcome";
    static boolean DEBUG =false                                                                                    ;
    /**
     * Set by onPrepare and forwarded unchanged to the follow-up onboarding.
     */
    Object[] vars;

    @Override
    protected boolean onFinished(int reason) {
        final OnBoardingManager manager = getManager();
        final FragmentActivity activity = getActivity();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // The manager and activity are read before posting, so the delayed start uses the
                // values this step held at finish time.
                manager.startOnBoarding(activity, "home", QcmMaker.getWorkspaceMode()== QcmMaker.WorkspaceMode.DUAL?"welcome_v1":"welcome_v2", true, vars, new OnboardingListener() {
                    @Override
                    public void onOnboardingStarted(OnboardingStep step) {

                    }

                    @Override
                    public void onOnboardingFinished(OnboardingStep step, int reason, PayLoad payLoad) {
                        notifyFinished(reason);
                        if (reason != STATE_FINISH_INTERRUPTED) {
                            OnBoardingManager.markDone(WelcomeOnboarding.this);
                        }
                    }

                    @Override
                    public void onPrepare(OnboardingStep step) {

                    }

                    @Override
                    public void onPrepared(OnboardingStep step) {

                    }
                });
            }
        }, 500);
        return super.onFinished(reason);
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] vars) {
        this.vars = vars;
        return super.onPrepare(activity, vars);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        notifyFinished(STATE_FINISH_INTERRUPTED);
    }
}
