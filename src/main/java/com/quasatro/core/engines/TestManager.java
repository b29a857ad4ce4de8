package com.quasatro.core.engines;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.CopySheetUtils;
import com.quasatro.core.utils.Rating;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Runs one test of a package: prepares it from the questionnaire (or restores it from a copy
 * sheet), starts it, keeps its time, takes the answers, and finishes it with its rated copy
 * sheet.
 */
public class TestManager {
    final QPackage qPackage;
    final Questionnaire questionnaire;
    Test currentTest;
    Test.ExerciseSubmissionType submissionType = Test.ExerciseSubmissionType.simultaneously;
    boolean started;
    boolean paused;
    boolean finished;
    boolean aborted;
    boolean timeOut;
    long resumedAt;
    CopySheet copySheet;
    QRunner runner;

    public TestManager(QPackage qPackage) {
        this(qPackage, qPackage.getQuestionnaire());
    }

    public TestManager(QPackage qPackage, Questionnaire questionnaire) {
        this.qPackage = qPackage;
        this.questionnaire = questionnaire;
        this.currentTest = new Test(questionnaire);
    }

    public QPackage getQPackage() {
        return qPackage;
    }

    public Questionnaire getQuestionnaire() {
        return questionnaire;
    }

    public Test getCurrentTest() {
        return currentTest;
    }

    public void setSubmissionType(Test.ExerciseSubmissionType submissionType) {
        this.submissionType = submissionType;
        currentTest.setSubmissionType(submissionType);
    }

    /**
     * Puts the test back to the answers of the copy sheet (when its qcms are still there).
     */
    public boolean restore(CopySheet copySheet) {
        Test restored = CopySheetUtils.restoreAsTest(copySheet, questionnaire, true);
        if (restored == null)
            return false;
        restored.timeLeft = Math.max(0, questionnaire.getConfig().getDuration() - copySheet.getElapsedTime());
        restored.setSubmissionType(submissionType);
        this.currentTest = restored;
        return true;
    }

    public boolean startTest() {
        if (started && !finished)
            return false;
        started = true;
        paused = finished = aborted = timeOut = false;
        currentTest.setState(Test.STATE_RUNNING);
        resumedAt = System.currentTimeMillis();
        return true;
    }

    public int getCurrentTestState() {
        return currentTest.getState();
    }

    public long getTestTimeLeft() {
        return currentTest.getTimeLeft();
    }

    public Exercise selectExercise(int index) {
        return currentTest.getExercise(index);
    }

    public boolean wasTestStarted() {
        return started;
    }

    public boolean isTestRunning() {
        return started && !finished;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isTestFinished() {
        return finished;
    }

    public boolean isTestTimeOut() {
        return timeOut;
    }

    public boolean isTestAborted() {
        return aborted;
    }

    void tick() {
        if (!isTestRunning() || paused)
            return;
        long now = System.currentTimeMillis();
        long spent = now - resumedAt;
        resumedAt = now;
        currentTest.setElapsedTime(currentTest.getElapsedTime() + spent);
        if (!currentTest.isInfinite()) {
            currentTest.timeLeft = Math.max(0, currentTest.timeLeft - spent);
            if (currentTest.timeLeft == 0) {
                timeOut = true;
                finish(Test.STATE_TIMEOUT);
            }
        }
    }

    /**
     * Updates the elapsed and the remaining time; true while time remains.
     */
    public boolean updateTime() {
        tick();
        return !timeOut;
    }

    public boolean pause() {
        if (!isTestRunning() || paused)
            return false;
        tick();
        paused = true;
        currentTest.setState(Test.STATE_PAUSED);
        return true;
    }

    public boolean resume() {
        if (!isTestRunning() || !paused)
            return false;
        paused = false;
        resumedAt = System.currentTimeMillis();
        currentTest.setState(Test.STATE_RUNNING);
        return true;
    }

    /**
     * Records the answers of the exercise at the index and marks it answered.
     */
    public Exercise answer(int index, java.util.List<com.quasatro.core.entities.Qcm.Proposition> answers) {
        Exercise exercise = currentTest.getExercise(index);
        if (exercise.isTreated())
            throw new IllegalStateException("The exercise at index " + index + " is already treated");
        exercise.setAnswers(answers);
        exercise.setProspected(true);
        return exercise;
    }

    public Rating correct(int index) {
        Exercise exercise = currentTest.getExercise(index);
        exercise.setTreated(true);
        return exercise.rate();
    }

    CopySheet finish(int state) {
        if (!paused && isTestRunning() && state != Test.STATE_TIMEOUT)
            tick();
        finished = true;
        paused = false;
        currentTest.setState(state);
        for (Exercise exercise : currentTest.getExercises())
            exercise.setTreated(true);
        copySheet = currentTest.getCopySheet();
        return copySheet;
    }

    /**
     * Ends the test and rates it, and tells the runner's listeners; false when it was not running.
     */
    public boolean finishCurrentTest() {
        if (!isTestRunning())
            return false;
        finish(Test.STATE_FINISHED);
        if (runner != null)
            runner.onTestFinished(this);
        return true;
    }

    public CopySheet abortCurrentTest() {
        aborted = true;
        CopySheet sheet = finish(Test.STATE_ABORTED);
        if (runner != null)
            runner.onTestCanceled(this);
        return sheet;
    }

    /**
     * The rated copy sheet: the final one once finished, else the one of the answers so far.
     */
    public CopySheet getTestCopySheet() {
        return finished && copySheet != null ? copySheet : currentTest.getCopySheet();
    }

    /**
     * The test again on the questionnaire (on the same qcms and propositions when keepExercises);
     * the runner's listeners are told and the test starts again.
     */
    public Test resetTest(boolean keepExercises) {
        return onReset(keepExercises ? currentTest : new Test(questionnaire, new Random()));
    }

    /**
     * The pages and the dashboard hold the exercise list of the current test, and a retake choice
     * writes its extras on that test: it stays, and takes the exercises of the given test as new
     * Exercise objects (the pager keys a page by its exercise, and a page builds its input once).
     */
    Test onReset(Test test) {
        List<Exercise> exercises = new ArrayList<>();
        for (Exercise exercise : test.getExercises())
            exercises.add(new Exercise(exercise.getQcm(), exercise.getPropositions()));
        currentTest.setQuestionnaire(test.getQuestionnaire());
        currentTest.getExercises().clear();
        currentTest.getExercises().addAll(exercises);
        currentTest.reset();
        started = paused = finished = aborted = timeOut = false;
        copySheet = null;
        if (runner != null)
            runner.onTestReset(this);
        return currentTest;
    }

    public Test resetTest() {
        return resetTest(false);
    }

    /**
     * The test again on the qcms the selector keeps from the questionnaire (a retake of some of
     * them); without selector, the same as resetTest(keepExercises). With privacy enabled the
     * test is marked so (extra "privacy_enabled").
     */
    @SuppressWarnings("unchecked")
    public Test resetTest(boolean keepExercises, Decoder qcmSelector, boolean enablePrivacy) {
        if (qcmSelector == null)
            return resetTest(keepExercises);
        List<Qcm> kept;
        try {
            kept = (List<Qcm>) qcmSelector.decode(questionnaire);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to select the qcms to retake", e);
        }
        QSummary.Config config = questionnaire.getConfig().copy().setMaxQuestionCountPerSession(-1);
        Questionnaire partial = new Questionnaire(questionnaire, config, kept, false);
        if (enablePrivacy)
            currentTest.putExtra("privacy_enabled", true);
        return onReset(new Test(partial, new Random()));
    }
}
