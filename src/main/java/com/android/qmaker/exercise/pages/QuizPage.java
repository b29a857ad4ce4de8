/*
 * Shows a question with its propositions as an exercise page. For multiple-choice types it builds
 * a recycler-based proposition container whose answer display depends on the package's correction
 * mode. After correction it scrolls to the bottom. When focused, it starts the question's audio
 * after a delay.
 */
package com.android.qmaker.exercise.pages;

import android.os.Bundle;
import android.view.View;

import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.qmaker.core.uis.views.QuizPropositionRecyclerView;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import istat.android.base.tools.TextUtils;

import java.io.IOException;

/**
 * A custom PageFragment which shows a {@link com.quasatro.core.entities.Question} and propose answers
 */
public class QuizPage extends ExercisePage {

    /**
     * Stores the values in fields for immediate use and also in the arguments bundle under
     * "pageNumber" and "alwaysCheckBox".
     */
    public static QuizPage newInstance(int pageNumber, boolean displayAllPositions) {
        QuizPage fragment = new QuizPage();
        fragment.smartChooserEnable = displayAllPositions;
        fragment.pageNumber = pageNumber;

        Bundle bundle = new Bundle();
        bundle.putInt("pageNumber", pageNumber);
        bundle.putBoolean("alwaysCheckBox", displayAllPositions);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected ExerciseHandler chooseMostSuitablePropositionContainerType() {
        Exercise exo = getExercise();
        if (exo == null) return null;
        Qcm qcm = exo.getQcm();
        if (qcm == null) return null;
        boolean displayGoodAnswer;
        try {
            // Correction mode 0 means the correct answers are revealed. If the package cannot be
            // loaded, the good answer is shown by default.
            displayGoodAnswer = getQPackage().getSummary().getConfig().getShowCorrectionMode() == 0;
        } catch (IOException e) {
            e.printStackTrace();
            displayGoodAnswer = true;
        }

        String type = qcm.getType();
        // The recycler view is used for "select_all", for "select_each", and for "auto" only when
        // there are at least two propositions. For example, "auto" with one proposition falls
        // through to the parent's choice.
        if (("auto".equals(type) && exo.getPropositionCount() > 1)
                || "select_all".equals(type) || "select_each".equals(type)) {
            // The extras flag defaults to true when the key is absent.
            boolean allowSmartInput = qcm.getExtras().getBoolean("quasatro_allow_smart_input", true);
            QuizPropositionRecyclerView view = new QuizPropositionRecyclerView(getActivity());
            view.setImageLoader(getResImageLoader());
            view.setSmartInputEnable(allowSmartInput);
            view.setDisplayGoodAnswerOnCorrection(displayGoodAnswer);
            view.setOnItemViewClickListener(mExerciseHandlerItemViewClick);
            return view;
        } else {
            return super.chooseMostSuitablePropositionContainerType();
        }
    }

    @Override
    public void correct() {
        super.correct();
        // The scroll on the last line runs at once. When a comment exists, a second scroll 500 ms
        // later reaches content laid out after correction. It is skipped if the fragment is no
        // longer attached to an activity.
        if (getExercise().hasComment()) {// larger scroll down
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() != null) {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                    }
                }
            }, 500);
        }
        scrollView.fullScroll(View.FOCUS_DOWN);
    }


    @Override
    public void requestFocus() {
        super.requestFocus();
        // Audio is only scheduled when a player presenter exists and the question has a non-empty
        // sound URI.
        if (questionAudioPlayerPresenter != null && !TextUtils.isEmpty(getQuestion().getSoundUri())) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Rechecked after the one-second delay because the presenter or the test state
                    // may have changed. Playback starts only when there is no test runner or the
                    // test is running.
                    if (questionAudioPlayerPresenter != null && (testRunner == null || isTestRunning())) {
                        questionAudioPlayerPresenter.startPlaying();
                    }
                }
            }, 1000);
        }
    }


}
