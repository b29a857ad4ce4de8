/*
 * Onboarding step registered under the name "overview"; its reset and start hooks do nothing.
 */
package com.solrozo.qcm.onboardings;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;

public class EditorPresentationOnboarding extends OnboardingStep {

    public static final String NAME = "overview";

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(FragmentActivity activity) {

    }
}
