/*
 * Hands over to the premium points plan onboarding and finishes at once. On start it asks
 * Monetizer for no ads on the editor session events. 200 ms later it starts the
 * "switch_premium_points_plan_onboarding" step of group "home" on the current FragmentActivity.
 * This step finishes with reason 2 before that delayed start runs. If the started onboarding ends
 * with any code other than 1, reward suggestions are enabled.
 */
package com.solrozo.qcm.onboardings;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.quasatro.core.utils.PayLoad;

import app.editor.session.EditorSessionController;

public class PremiumPointPlanOverviewOnboarding extends OnboardingStep {
    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        final OnBoardingManager scheduler = getManager();
        Monetizer.requestNoAdsOnEvents(EditorSessionController.EVENT_NAMES);
        QcmMaker.postOnMainThreadDelayed(() -> scheduler
                .startOnBoarding((FragmentActivity) QcmMaker.getInstance2().getActivityOfType(FragmentActivity.class),
                        "home",
                        "switch_premium_points_plan_onboarding",
                        true, null, new OnboardingListener() {
                            @Override
                            public void onOnboardingFinished(OnboardingStep step, int returnCode, PayLoad extra) {
                                if (returnCode != 1) {
                                    Monetizer.setRewardSuggestionEnabled(true, false);
                                }
                            }
                        }), 200);
        notifyFinished(2);
    }
}
