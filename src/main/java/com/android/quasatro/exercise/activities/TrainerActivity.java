/*
 * Adapts the quiz player into a trainer mode. createSettingsFromBundle sets the trainer layout and
 * turns on the trainer flag in the player settings. After each exercise refresh, exercise change
 * or page-counter update, the activity hides the next button and the quiz panel and relabels the
 * finish button with the trainer action. The exercise last shown is kept in currentExercise so
 * that a switch can be compared with it.
 */
package com.android.quasatro.exercise.activities;

import android.os.Bundle;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import android.view.View;

import app.resources.LayoutIds;
import app.resources.StringIds;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Rating;

public class TrainerActivity extends QuizActivity {
    Exercise currentExercise;

    @Override
    protected void loadData() {
        super.loadData();
    }

    @Override
    public void refreshExercise(Exercise exercise) {
        super.refreshExercise(exercise);
        currentExercise = exercise;
        // This runs after super, so the hidden next button and the relabelled finish button
        // override whatever the parent just set.
        getNextButton().setVisibility(View.GONE);
        getFinishButton().setText(StringIds.trainerAction);

        getQuizView().setPanelVisibility(View.GONE);
    }

    @Override
    protected void refreshButtons() {
        getFinishButton().setVisibility(View.VISIBLE);
        getQuizView().setPanelVisibility(View.GONE);
    }

    @Override
    protected ExerciseActivity.ExerciseSettings createSettingsFromBundle(Bundle args) {
        // The trainer layout is set here as a side effect of building the settings. This happens
        // before the parent applies the settings.
        setContentLayout(LayoutIds.activityTrainer);
        return PlayerSettings.createFromBundle(args).toBuilder().setTrainerMode().build();
    }

    @Override
    public void onCorrectionRequested() {
        super.onCorrectionRequested();
        getFinishButton().setVisibility(View.VISIBLE);
        getNextButton().setVisibility(View.GONE);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int position) {
        // On a real switch, the outgoing exercise is rated with the test's rating policy. If
        // nothing has been tracked yet, the test's first exercise is used.
        if (currentExercise != exercise) {
            if (currentExercise == null) {
                currentExercise = test.getExercise(0);
            }
            RatingPolicy policy = test.getRatingPolicy();
            Rating rating = currentExercise.getRating(policy,true);
            rating.isTotal();
        }

        // This is updated before super runs, so any callback from the parent already sees the new
        // exercise.
        currentExercise = exercise;
        boolean holderMode = super.onRunningExerciseChanged(qPackage, test, exercise, position);
        getNextButton().setVisibility(View.GONE);
        getFinishButton().setText(StringIds.trainerAction);

        getQuizView().setPanelVisibility(View.GONE);
        return holderMode;
    }

    @Override
    protected void updatePageCounter(int i) {
        super.updatePageCounter(i);
        // This replaces the parent's counter text and turns the zero-based index into a one-based
        // one; for example, i = 0 of 10 exercises shows "Mastering score 1/10".
        pageCounter.setText("Mastering score " + (i + 1) + "/" + getExerciseCount());
        getNextButton().setVisibility(View.GONE);
        getFinishButton().setText(StringIds.trainerAction);

        getQuizView().setPanelVisibility(View.GONE);
    }
}
