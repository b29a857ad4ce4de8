/*
 * Runs a timed quiz session on top of the shared exercise player: it times each question, checks
 * answers as they are typed or picked, keeps a running score in the action bar and moves the pager
 * on when a question is answered, skipped or runs out of time. The runner callbacks (prepare,
 * start, time tick, pause, resume, exercise change) set and step remainingTime against
 * timePerQuestion. refreshExercise either calls onAnswerCorrect, which scores, stores elapsed time
 * and pauses the test, or calls updateExerciseStatus, which only refreshes the buttons.
 * timerRunnable is the step that resumes the test and then finishes it or moves to the next page.
 * QuizView reports its states to pagerListener, and TouchController handles touches on a gesture
 * layer shown while the runner is paused. PlayerSettings and QuizState carry player options and
 * styling through bundles, parcels and builders.
 */
package com.android.quasatro.exercise.activities;

import android.os.Bundle;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.UriKeyPair;
import com.quasatro.quizzer.core.entities.Quiz;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.List;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import exercise.ui.SmartTestPagerAdapter;
import exercise.ui.TestPagerAdapter;
import base.BaseActivity;
import com.quasatro.core.utils.Pair;
import crypto.ExceptionType;
import app.page.ExercisePageFragment;
import app.page.QuizPageFragment;
import app.pager.scroll.PageScroller;
import quiz.QuizView;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import resources.MenuIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.text.DisplayFormat;
import app.util2.DeviceUtils;
import app.util2.StringUtils2;
import app.util2.StringUtils;

public class QuizActivity extends ExerciseActivity {

    QuizView quizView;
    ProgressBar timeProgress;
    /**
     * Milliseconds allowed per question. It is 0 when nothing could be computed and -1 once
     * shouldSkipStart sees an infinite test. It is saved and restored under "time_per_question".
     */
    long timePerQuestion = 0;
    /**
     * Countdown for the current question in milliseconds, lowered by 1000 on each runner tick for
     * timed tests and raised by 1000 for infinite ones. pauseAndSaveTime and
     * onRunningExerciseChanged derive the elapsed time from it.
     */
    long remainingTime = 0;
    /**
     * Bound to the thread that creates the activity. It carries the delayed timerRunnable and
     * refreshRunnable posts; onRelease drops everything queued on it.
     */
    final Handler handler2 = new Handler();
    /**
     * Set once correction is requested and cleared when a new test starts. It picks which menu
     * items show and the drawer lock mode (0 unlocked, 1 locked closed, as in DrawerLayout).
     */
    boolean inCorrection = false;
    /**
     * Running score for the current test. updateRatingDisplay appends each scored position's
     * reached marks to it, and shouldSkipStart rebuilds it from the test's rating.
     */
    Rating rating;
    /**
     * True only when the questionnaire's show-correction mode is 0. In that case QuizView state 2
     * switches the view to display mode 0.
     */
    boolean correctionVisible = true;
    /**
     * Set by updateExerciseStatus to score that position later. advance runs it once before the
     * pager moves and then clears it.
     */
    Runnable pendingAdvance;
    /**
     * Created in loadData. advance and onDestroy call it without a null check, so it must exist
     * before either one runs.
     */
    TouchController touchController;

    /**
     * Moves to the next question. It resumes the paused test, restarts the countdown and posts a
     * view refresh. It then finishes the test on the last page, or otherwise lets pageFlinger
     * scroll the pager.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            TestManager testManager = getTestManager();
            // Without a test manager nothing is resumed or moved, and the countdown is left as it
            // was.
            if (testManager == null) {
                return;
            }

            testManager.resume();
            // A positive per-question time restarts one millisecond above it, so 30000 becomes
            // 30001. A value of 0, or the -1 of infinite tests, restarts at 0, which the infinite
            // tick counts up from.
            if (timePerQuestion > 0) {
                remainingTime = timePerQuestion + 1;
            } else {
                remainingTime = 0;
            }


            // The quiz view is refreshed 100 ms later on handler2, after the countdown fields
            // above are reset.
            handler2.postDelayed(refreshRunnable, 100);


            // The current item index is compared with count - 1, so on a 10-page test the test is
            // finished when index 9 or higher is current.
            if (viewPager.getCurrentItem() >= pagerAdapter.getCount() - 1) {

                //No more exercise to show after current

                testManager.finishCurrentTest();
            } else {
                pageFlinger.scrollBackward();
            }
        }
    };

    /**
     * Refresh quiz view value
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (quizView != null)
                quizView.refresh();
        }
    };
    /**
     * Reacts to QuizView state codes. advanceEnabled and showToast live in this anonymous instance
     * and carry over from one state change to the next.
     */
    private final QuizView.Listener pagerListener = new QuizView.Listener() {
        // Cleared by state 6 and restored by states 2 and 4. While it is false, state 1 shows no
        // result toast.
        boolean advanceEnabled = true;
        // Set by states 0, 4 and 5 and cleared by state 2. It decides whether state 6 shows the
        // answer-correct toast.
        boolean showToast = false;

        private void showResultToast(boolean answerIsOk) {
            ToastHelper.showFromResource(QuizActivity.this, answerIsOk ? StringIds.answerCorrect : StringIds.answerWrong, 800);
        }

        // Drops the task while a swipe is in progress on the gesture layer. It is only reached
        // through postDelayedTouch, so touchController is set here.
        private void runIfNotTouching(Runnable runnable) {
            if (touchController.isTouching())
                return;

            runnable.run();
        }

        @Override
        public void onStateChanged(int newState) {
            // Every state change first drops touch tasks posted earlier, such as a result toast
            // still waiting from a previous state 1.
            if (touchController != null) touchController.cancelPendingTouch();

            switch (newState) {
                // States 0 and 5 arm the state-6 toast and put the view back in display mode 4,
                // the same mode it is built with.
                case 0:
                case 5:
                    showToast = true;
                    quizView.setDisplayMode(4);
                    break;
                case 1:
                    // A queued automatic advance is cancelled so the pager does not move while the
                    // result is shown.
                    handler2.removeCallbacks(timerRunnable);
                    if (advanceEnabled) {
                        // The toast reads correct only when the answered count reaches the total.
                        // For example, 2 of 2 shows the correct toast and 1 of 2 shows the wrong
                        // one. Older toasts are cancelled first.
                        boolean answerIsOk = quizView != null && quizView.getAnsweredCount() >= quizView.getTotalCount();
                        ToastHelper.cancelAll();
                        Runnable toastRunnable = () -> showResultToast(answerIsOk);
                        if (touchController == null)
                            toastRunnable.run();
                        else
                            touchController.postDelayedTouch(() -> runIfNotTouching(toastRunnable), 100);
                    }
                    break;
                case 2:
                    // State 2 re-enables the result toast, silences the state-6 toast and shows
                    // the correction display only when correctionVisible allows it.
                    advanceEnabled = true;
                    showToast = false;
                    if (quizView != null && correctionVisible)
                        quizView.setDisplayMode(0);
                    break;
                case 4:
                    showToast = true;
                    advanceEnabled = true;
                    // State 4 refills the progress bar to the full per-question time. It then runs
                    // timerRunnable directly, resuming the test and moving on without a delay.
                    if (timeProgress != null) timeProgress.setProgress((int) timePerQuestion);
                    timerRunnable.run();
                    break;
                case 6:
                    // State 6 shows the correct-answer toast only if showToast is armed. It then
                    // blocks later result toasts until state 2 or 4, and resets the view's idle
                    // state.
                    if (showToast)
                        ToastHelper.makeToastFromResource(QuizActivity.this, StringIds.answerCorrect, Toast.LENGTH_SHORT).show();
                    advanceEnabled = false;
                    quizView.resetIdle();
                    break;
            }

        }
    };

    @Override
    public QuizPageFragment getCurrentExerciseFragment() {
        // The cast expects the pager to hold QuizPageFragment pages; any other fragment type
        // throws ClassCastException.
        return (QuizPageFragment) super.getCurrentExerciseFragment();
    }

    public QuizView getQuizView() {
        return quizView;
    }

    /**
     * Refreshes the buttons for an exercise that was not accepted as correct. A treated exercise
     * gets a next-exercise button. An untreated one hides that button under auto swipe, or shows
     * it as a skip button while the runner runs. The finish label is replaced on the last page
     * with the running or review text.
     */
    private void updateExerciseStatus(Exercise exercise, int position) {

        PlayerSettings settings = getExerciseView();
        Button nextButton = this.getNextButton();
        TextView finishButton = this.getFinishButton();

        int nextStringId;
        if (exercise.isTreated()) {
            nextStringId = StringIds.exerciseTreated;
            nextButton.setText(StringIds.nextExercise);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextStringId = settings.isAutoSwipe() ? StringIds.autoSwipeStatus : StringIds.answerPending;
            if (settings.isAutoSwipe()) {
                nextButton.setVisibility(View.INVISIBLE);
            } else if (isRunnerRunning()) {
                nextButton.setText(StringIds.skipQuestion);
                nextButton.setVisibility(View.VISIBLE);
            }
        }
        // Only the true end of the test overrides the label: no next page and the last page is
        // showing.
        if (!hasNextPage() && isLastPage()) {
            if (this.getTestManager().isTestRunning())
                nextStringId = StringIds.finishRunning;
            else
                nextStringId = StringIds.finishReview;
        }
        // The score for this position is appended only when advance later runs this task, not now.
        pendingAdvance = new Runnable() {
            @Override
            public void run() {
                QuizActivity.this.updateRatingDisplay(QuizActivity.this.getCurrentTest(), position);
            }
        };

        finishButton.setText(nextStringId);
    }

    /**
     * The Quiz's own per-exercise time wins; otherwise the session duration is split over the max
     * question count by integer division (600000 / 20 = 30000, 100000 / 3 = 33333); with a count of 0
     * or less, a positive duration is the whole per-question time. Returns 0 when neither yields a value.
     */
    private long computeTimePerExercise(QPackage qPackage) {
        long timePerQuestion = 0;
        // Only 0 falls through to the session config, so a negative time from a Quiz is returned
        // as is.
        if (qPackage instanceof Quiz) {
            timePerQuestion = ((Quiz) qPackage).getTimePerExercise();
        }
        if (timePerQuestion == 0 && qPackage != null && qPackage.getSummary() != null && qPackage.getSummary().getConfig() != null) {
            int questionCount = qPackage.getSummary().getConfig().getMaxQuestionCountPerSession();
            if (questionCount > 0 || qPackage.getSummary().getConfig().getDuration() > 0) {
                timePerQuestion = qPackage.getSummary().getConfig().getDuration() / Math.max(questionCount, 1);
            }
        }
        return timePerQuestion;
    }

    @Override
    protected void loadData() {
        // The extra touch listener given to the controller vibrates through onGestureTouch. It is
        // forwarded only on the first touch of an idle quiz view while the gesture layer shows its
        // background.
        touchController = new TouchController().setExtraTouchListener(
                (v, e) -> onGestureTouch(v, e)
        );
        super.loadData();
    }

    @Override
    public PlayerSettings getExerciseView() {
        // The inherited settings are lazily replaced with a PlayerSettings built from them and
        // stored back, so later calls return that same object. Player fields are copied only when
        // the source already is a PlayerSettings; otherwise they keep their defaults. Any
        // exception yields null.
        try {
            if (settings == null || !(settings instanceof PlayerSettings)) {
                settings = new PlayerSettings(settings);
            }
            return (PlayerSettings) settings;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void setupToolbar() {
        super.setupToolbar();
        // The custom bar holds the ratingText and timerText views filled by updateRatingDisplay,
        // onRunnerPrepare and onRunnerTimeTick. It is inflated without a parent, and its layout
        // params are passed with setCustomView.
        View view = getLayoutInflater().inflate(LayoutIds.quizActionBar, null);
        ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(view, lp);
        }
        if (pageFlinger != null) {
            pageFlinger.setSettings(new PageScroller.ScrollSettings(10, 30));
        }
    }

    @Override
    public QuizState getExerciseState() {
        try {
            if (themeStyle == null || !(themeStyle instanceof QuizState)) {
                themeStyle = new QuizState(themeStyle);
            }
            return (QuizState) themeStyle;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Evaluates the current answer of an exercise while the test runs and is not paused. There are
     * three paths: a single proposition with a text-like type is compared by label, open questions
     * go through proposition evaluators, and select types rely on the expected success count.
     * Every other case only refreshes the status. Missing expected answers stop the method without
     * any change.
     */
    @Override
    public void refreshExercise(final Exercise exercise) {
        final PlayerSettings settings = getExerciseView();

        TestManager testManager = getTestManager();
        if (testManager == null || !testManager.isTestRunning() || testManager.isPaused())
            return;

        Test trainedTest = getCurrentTest();
        // The position is the exercise's index in the current test, or -1 if it is absent, which
        // updateRatingDisplay ignores.
        int position = trainedTest.getExercises().indexOf(exercise);

        List<Qcm.Proposition> expectedAnswers = exercise.getCorrectAnswers();
        if (expectedAnswers == null)
            return;

        int expectedSuccessAnswerCount = exercise.getExpectedSuccessCount();
        String qcmType = exercise.getQcmType();
        boolean correct;

        Qcm qcm = exercise.getQcm();
        QSummary.Config config = trainedTest.getQuestionnaire().getConfig();
        boolean smartChoiceEnabled = config != null && config.isSmartChoiceEnable();
        // Direct evaluation defaults to the config's smart-choice flag. A qcm extra
        // "quasatro_allow_smart_input" overrides that flag, and with no qcm it stays true.
        boolean enableDirectEval = true;
        if (qcm != null) {
            enableDirectEval = qcm.getExtras().getBoolean("quasatro_allow_smart_input", smartChoiceEnabled);
        }
        boolean autoSubmitResult = settings.isAnswerAutoSubmit();

        // Because && binds tighter than ||, the eval-type test qualifies only "open". Null, auto,
        // select, enumerate and fill-in types enter this branch with one proposition whatever
        // their eval type; open enters only with a null, equals or label_equals type.
        if (exercise.getPropositionCount() == 1 &&
                (qcmType == null || "auto".equals(qcmType) || "select_all".equals(qcmType) || "select_each".equals(qcmType)
                        || "enumerate_all".equals(qcmType) || "enumerate_each".equals(qcmType) || "fill_in_all_blank".equals(qcmType) || "fill_in_each_blank".equals(qcmType) || "open".equals(qcmType) && (expectedAnswers.get(0).getEvalType() == null || "equals".equals(expectedAnswers.get(0).getEvalType()) || "label_equals".equals(expectedAnswers.get(0).getEvalType()))))

        {
            Qcm.Proposition expected = expectedAnswers.get(0);
            Qcm.QcmEntity received = exercise.getAnswer(0);

            String expectedChoiceLabel = expected.getLabel();
            String expectedAnswerStr = expected.getExtras().getString("quasatro_successful_answer_example");
            String receivedChoiceLabel = received.getLabel();
            // A missing received label, or an empty expected label, leaves nothing to compare. The
            // status is refreshed and no score is added.
            if (receivedChoiceLabel == null || StringUtils.isEmpty(expectedChoiceLabel)) {
                updateExerciseStatus(exercise, position);
                return;
            }
            // A match counts only with both auto-submit and direct evaluation on. The answer may
            // equal the expected label or the "quasatro_successful_answer_example" extra. For
            // example, expected "Paris" and received "paris" is correct unless the proposition is
            // case-sensitive, where only an example answer of "paris" would match.
            correct = autoSubmitResult & enableDirectEval;
            correct &= expected.isCaseSensitive() ?
                    Objects.equals(expectedChoiceLabel, receivedChoiceLabel)
                    || (expectedAnswerStr != null && expectedAnswerStr.equals(receivedChoiceLabel))
                    : Objects.equals(expectedChoiceLabel.toLowerCase(), receivedChoiceLabel.toLowerCase()) || (expectedAnswerStr != null && Objects.equals(expectedAnswerStr.toLowerCase(), receivedChoiceLabel.toLowerCase()));

            if (correct) {
                onAnswerCorrect(position);
            } else {
                updateExerciseStatus(exercise, position);
            }


        } else if ("open".equals(qcmType)) {

            try {
                for (Qcm.Proposition expected : exercise.getCorrectAnswers()) {
                    // The flag narrows on each expected proposition. It stays true only while
                    // direct evaluation is on and every eval type seen so far is null, equals or
                    // label_equals. The first proposition whose evaluator matches answer 0 scores
                    // the exercise and ends the loop.
                    autoSubmitResult &= (enableDirectEval) && (expected.getEvalType() == null || "equals".equals(expected.getEvalType()) || "label_equals".equals(expected.getEvalType()));
                    if (autoSubmitResult && Quasatro.retrievePropositionEvaluator(expected).equals(expected, exercise.getAnswer(0))) {
                        onAnswerCorrect(position);
                        break;
                    }
                }
                // The status is refreshed only when the flag ended false. A flag still true
                // without any match leaves both the score and the buttons as they were.
                if (!autoSubmitResult)
                    updateExerciseStatus(exercise, position);

            } catch (Exception ignored) {
                // An evaluator exception is printed and swallowed, so the exercise stays unscored
                // and its buttons stay unchanged.
                ignored.printStackTrace();
            }

        } else if (qcmType == null || "auto".equals(qcmType) || "select_all".equals(qcmType) || "select_each".equals(qcmType)) {
            if (expectedSuccessAnswerCount == 1 && autoSubmitResult) {
                onAnswerCorrect(position);
            } else {
                updateExerciseStatus(exercise, position);
            }
        } else {
            updateExerciseStatus(exercise, position);
        }


    }

    @Override
    protected void setupDashboard(BaseActivity.DrawerControl drawerControl) {
        super.setupDashboard(drawerControl);
        // During correction the drawer is unlocked (0); otherwise it is locked closed (1).
        drawerControl.getDrawerLayout().setDrawerLockMode(inCorrection ? 0 : 1);
    }

    protected boolean isAnswerLocked(int position) {
        // Hook queried by onAnswerCorrect after scoring; here no position is locked.
        return false;
    }

    @Override
    public void advance(boolean byUser) {

        if (QRunner.getInstance().isPaused()) {
            ToastHelper.cancelAll();
            QuizView quizView = getQuizView();
            // timeLeft is -1 without a quiz view, the view's remaining time while it runs, and 0
            // when it is stopped. The skip toast shows for at least 1000 or a negative value; for
            // example, 400 ms left shows nothing and 5000 shows it.
            long timeLeft = quizView == null || quizView.isRunning() ? quizView == null ? -1 : quizView.getRemainingTime() : 0;
            if (timeLeft >= 1000 || timeLeft < 0)
                ToastHelper.showFromResource(this, StringIds.questionSkipped, 800);

        }
        if (quizView != null)
            quizView.reset();
        if (timeProgress != null)
            timeProgress.setProgress((int) timePerQuestion);

        if (pendingAdvance != null) pendingAdvance.run();
        touchController.hideTouchView();
        pendingAdvance = null;


        super.advance(byUser);
    }

    /**
     * Called after a question is paused for correction. Off the last page the finish label shows
     * the auto-swipe status. A quiz view with auto swipe is stopped and the next button hidden.
     * Otherwise a queued timerRunnable is replaced by one after the swipe delay, which happens
     * only when there is no quiz view. Failing that, the next button shows while the runner runs.
     */
    protected void refreshButtons() {
        final PlayerSettings settings = getExerciseView();
        if (!this.isLastPage())
            getFinishButton().setText(StringIds.autoSwipeStatus);

        if (quizView != null && settings.isAutoSwipe()) {
            quizView.stop();
            getNextButton().setVisibility(View.INVISIBLE);
        } else {
            handler2.removeCallbacks(timerRunnable);
            if (settings.isAutoSwipe()) {
                handler2.postDelayed(timerRunnable, settings.getSwipeDelay());
            } else if (isRunnerRunning()) {
                getNextButton().setVisibility(View.VISIBLE);
            }
        }
    }

    public void refreshRatingForPosition() {
        // A negative page index, meaning no page, skips the update.
        int position = getCurrentPageIndex();
        if (position >= 0)
            updateRatingDisplay(getCurrentTest(), position);
    }

    @Override
    protected boolean onTestStartChecked(QPackage qPackage, Test test) {
        // With no package the activity shows an error and closes, returning true; otherwise the
        // parent decides.
        if (qPackage == null) {
            ToastHelper.makeToastFromResource(this, StringIds.errorOccurred, Toast.LENGTH_LONG).show();
            closeActivity();
            return true;
        }
        return super.onTestStartChecked(qPackage, test);
    }

    /**
     * Adds one position's reached marks to the running rating and shows "reached/maximum", such as
     * "3/10", in the custom bar. Marks accumulate, so every call for a position adds its marks
     * again. Nothing happens for a null test, a negative position or a test that is not running.
     */
    private void updateRatingDisplay(Test currentTest, int position) {

        if (currentTest == null || position < 0 || !getTestManager().isTestRunning())
            return;

        // The rating is built before the exercise-count check, so even an out-of-range position
        // leaves it created.
        if (rating == null)
            rating = currentTest.getRating().buildUpon();
        if (currentTest.getExerciseCount() <= position)
            return;

        RatingPolicy ratingPolicy = currentTest.getRatingPolicy();
        Rating positionRating = currentTest.getExerciseRating(position, true);
        rating.appendMarks(positionRating.getReachedMarks());
        // Whether a negative total is allowed is copied from the test's rating policy on each
        // call.
        rating.setAllowNegativeReachedScore(ratingPolicy.isAllowNegativeFinalScore());

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            TextView textView = actionBar.getCustomView().findViewById(ViewIds.ratingText);
            if (textView != null) {
                textView.setText(StringUtils2.formatNumber(rating.getReachedMarks()) + "/" + StringUtils2.formatNumber(rating.getMaximumMarks()));
            }
        }
    }

    /**
     * Scores first, so the marks are added while the test still runs; updateRatingDisplay returns
     * early once it is not running. Only then is the time saved and the test paused.
     */
    private void onAnswerCorrect(int position) {
        updateRatingDisplay(getCurrentTest(), position);
        pauseAndSaveTime();
        isAnswerLocked(position);
    }

    /**
     * Stores how long the current question took and freezes it for correction. A timed question
     * saves timePerQuestion - remainingTime, for example 30000 - 12000 = 18000. Without a positive
     * time, remainingTime itself is saved, and it counts up for infinite tests. onPageSelected
     * reads the stored "quasatro_elapsed_time" back. Nothing happens without a current fragment.
     */
    private void pauseAndSaveTime() {
        ExercisePageFragment fragment = getCurrentExerciseFragment();
        if (fragment == null)
            return;
        Exercise exercise = fragment.getExercise();

        long elapsedTime = timePerQuestion <= 0 ? remainingTime : (timePerQuestion - remainingTime);
        exercise.putExtra("quasatro_elapsed_time", elapsedTime);
        fragment.enterCorrectionMode();
        refreshButtons();
        getTestManager().pause();
    }

    @Override
    public void onCorrectionRequested() {
        super.onCorrectionRequested();
        inCorrection = true;
        viewPager.setSwipeOnTouchModeEnable(true);
        getFinishButton().setVisibility(View.VISIBLE);
        getNextButton().setVisibility(View.VISIBLE);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);

        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onRelease() {
        // A null token removes every pending post on handler2, both timer and refresh runnables.
        handler2.removeCallbacksAndMessages(null);
    }

    /**
     * Vibrates only when a positive duration is set, and returns false so the touch is not
     * consumed.
     */
    private boolean onGestureTouch(View view, MotionEvent motionEvent) {
        long vibrateDuration = getExerciseView().getVibrateDuration();
        if (vibrateDuration > 0)
            DeviceUtils.vibrate(this, vibrateDuration);
        return false;
    }

    private void onPauseClicked(View view) {
        long vibrateDuration = getExerciseView().getVibrateDuration();
        if (vibrateDuration > 0)
            DeviceUtils.vibrate(this, vibrateDuration);
    }

    @Override
    protected void useDefaultLoader() {
        quizView = new QuizView.Builder().setRootView(findViewById(ViewIds.quizRoot))
                .setLeftArrowId(ViewIds.quizArrow)
                .setRightArrowId(ViewIds.quizArrow)
                .setTouchAreaId(ViewIds.touchArea)
                .setLeftDrawable(DrawableIds.arrowStart)
                .setRightDrawable(DrawableIds.arrowEnd)
                .setHost(this)
                .setListener(pagerListener)
                .setInitialMode(4)
                .build(view -> QuizActivity.this.onPauseClicked(view))
        ;
        PlayerSettings settings = getExerciseView();
        if (settings.isAutoSwipe())
            quizView.configureSwipe(300, settings.getSwipeDelay());

    }

    @Override
    protected ExerciseSettings createSettingsFromBundle(Bundle bundle) {
        return PlayerSettings.createFromBundle(bundle);
    }

    @Override
    protected void applyThemeStyle(ExerciseActivity.ThemeStyle state) {
        super.applyThemeStyle(state);
        // The timer layer is recolored only when the style supplies a time-left color.
        if (state.getTimeLeftBackgroundColor() != null) {
            View timerLayer = findViewById(ViewIds.timerLayer);
            if (timerLayer != null)
                timerLayer.setBackgroundColor(state.getTimeLeftBackgroundColor());
        }
    }

    @Override
    public boolean shouldSkipStart(QPackage qPackage, Test test) {

        final PlayerSettings settings = getExerciseView();

        long durationMillis = test.isInfinite() ? -1 : this.computeTimePerExercise(qPackage);
        test.putExtra("timePerExercise", durationMillis);
        timePerQuestion = durationMillis;
        remainingTime = timePerQuestion < 0 ? 0 : timePerQuestion;
        inCorrection = false;
        this.rating = test.getRating().buildUpon();
        correctionVisible = test.getQuestionnaire().getConfig().getShowCorrectionMode() == 0;
        getNextButton().setVisibility(settings.isAutoSwipe() ? View.INVISIBLE : View.VISIBLE);
        invalidateOptionsMenu();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);


        }

        // Appends the marks of position 0 to the freshly rebuilt rating and shows the result.
        updateRatingDisplay(test, 0);

        if (!test.isInfinite() && timeProgress != null) {
            timeProgress.setVisibility(View.VISIBLE);

            // The per-question time is cast to int for the progress bar, so a value above
            // Integer.MAX_VALUE would wrap.
            timeProgress.setMax((int) durationMillis);
            timeProgress.setProgress((int) durationMillis);
            if (actionBar != null)
                actionBar.setElevation(0);
        }
        return false;
    }

    @Override
    protected TestPagerAdapter createPagerAdapter() {
        return new SmartTestPagerAdapter(getTestManager().getCurrentTest(), getSupportFragmentManager());
    }

    @Override
    protected Test.ExerciseSubmissionType getSubmissionType() {
        return Test.ExerciseSubmissionType.sequential;
    }

    @Override
    public void onClick(View v) {
        // The navigation button is refused with a toast while the runner runs; every other click
        // goes to the parent.
        if (v.getId() == ViewIds.navigationButton) {
            if (isRunnerRunning()) {
                ToastHelper.makeToastFromResource(this, StringIds.actionUnavailable, Toast.LENGTH_LONG).show();
            } else {
                super.onClick(v);
            }
        } else {
            super.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Settings are resolved before the parent's onCreate runs. Touch swiping starts off;
        // onCorrectionRequested turns it on and onResetRunner turns it off again.
        final PlayerSettings settings = getExerciseView();
        setContentLayout(LayoutIds.activityQuiz);
        super.onCreate(savedInstanceState);

        viewPager.setSwipeOnTouchModeEnable(false);
        timeProgress = findViewById(ViewIds.timeProgress);
        getNextButton().setVisibility(settings.isAutoSwipe() ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.quizMenu, menu);
        // Review shows only in correction and stop only outside it; the drawer lock follows the
        // same flag.
        menu.findItem(ViewIds.menuReview).setVisible(inCorrection);
        menu.findItem(ViewIds.menuStop).setVisible(!inCorrection);
        if (getDrawerControl() != null && getDrawerControl().getDrawerLayout() != null)
            getDrawerControl().getDrawerLayout().setDrawerLockMode(inCorrection ? 0 : 1);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Released on every destroy, so neither the runner nor the quiz view keeps this activity.
        touchController.release();
    }

    @Override
    public boolean onFinishRunning(QPackage qPackage, Test test) {
        // The quiz view state is cleared before the parent handles the end of the run.
        if (quizView != null)
            quizView.clearState();
        return super.onFinishRunning(qPackage, test);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Super's result is ignored and every item is reported handled. Without a test manager the
        // error toast only shows when publish returns true.
        super.onOptionsItemSelected(item);
        if (item.getItemId() == ViewIds.menuStop) {
            TestManager testManager = getTestManager();
            if (testManager != null) {
                testManager.abortCurrentTest();
            } else if (getEventLogger().publish("error_quiz_option_menu")) {
                ToastHelper.makeToastFromResource(this, StringIds.errorOccurred, Toast.LENGTH_LONG).show();
            }
        }
        return true;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        int mode = getExerciseMode();
        // In correction or review mode, the progress bar shows the time that was left when this
        // exercise was answered: timePerQuestion minus the stored elapsed time, clamped at 0. For
        // example, 30000 - 18000 shows 12000. Infinite or untimed tests are skipped. The local
        // remainingTime shadows the field, so the live countdown is not touched.
        if (mode == PLAY_MODE_CORRECTION || mode == PLAY_MODE_REVIEW) {
            ExercisePageFragment fragment = getCurrentExerciseFragment();
            if (fragment == null)
                return;
            Test test = getCurrentTest();
            if (test == null)
                return;
            if (test.isInfinite() || timePerQuestion <= 0)
                return;
            Exercise exercise = fragment.getExercise();
            if (exercise == null)
                return;

            long elapsedTime = exercise.getExtras().getLong("quasatro_elapsed_time");
            long remainingTime = timePerQuestion - elapsedTime;
            timeProgress.setProgress(remainingTime >= 0 ? (int) remainingTime : 0);
        }
    }

    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {
        super.onResetRunner(qPackage, test);
        // A reset restarts the countdown at the full per-question time, turns touch swiping off
        // and returns the quiz view to display mode 4.
        remainingTime = timePerQuestion;
        if (timeProgress != null && !test.isInfinite())
            timeProgress.setMax((int) timePerQuestion);

        viewPager.setSwipeOnTouchModeEnable(false);
        if (quizView != null)
            quizView.setDisplayMode(4);
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The key is present only when onSaveInstanceState stored it; it is read before the parent
        // restores the rest.
        if (savedInstanceState.containsKey("time_per_question"))
            timePerQuestion = savedInstanceState.getLong("time_per_question");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
        // The soft keyboard is closed when the run pauses, so the answer input is no longer
        // edited.
        DeviceUtils.hideKeyboard(this);
        return super.onRunnerPaused(qPackage, test);
    }

    @Override
    public boolean onRunnerPrepare(String accessCode) {
        super.onRunnerPrepare(accessCode);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            TextView textView = actionBar.getCustomView().findViewById(ViewIds.timerText);
            if (textView != null) {
                // The timer shows a placeholder until the first tick writes a duration.
                textView.setText("---");
            }
        }
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult prepareResult) {
        if (prepareResult.hasError()) {
            super.onRunnerPrepared(prepareResult);
            return false;
        }

        QPackage qPackage = prepareResult.getTarget();
        // A non-zero show-correction mode reconfigures the quiz view's swipe with fixed values.
        if (quizView != null && qPackage != null && qPackage.getSummary().getConfig().getShowCorrectionMode() != 0)
            quizView.configureSwipe(300, 990);

        remainingTime = timePerQuestion = computeTimePerExercise(qPackage);

        PlayerSettings settings = getExerciseView();

        if (settings.isGestureEnabled()) {
            touchController.attach(QRunner.getInstance());
            touchController.setShowBackground(settings.isTouchToPause());
            touchController.setSwipeEnabled(settings.isSwipeToNext());
        }

        if (settings.isAutoSwipe()) {
            getNextButton().setVisibility(View.INVISIBLE);
        } else if (isRunnerRunning()) {
            getNextButton().setVisibility(View.VISIBLE);
            getNextButton().setText(StringIds.skipQuestion);
        }

        super.onRunnerPrepared(prepareResult);
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qPackage, Test test) {
        // On resume the progress bar's max is set back to the per-question time, except for
        // infinite tests.
        if (!test.isInfinite())
            timeProgress.setMax((int) timePerQuestion);
        if (quizView != null)
            quizView.setDisplayMode(4);
        return super.onRunnerResume(qPackage, test);
    }

    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
        // On timeout the score is updated and the question paused with its elapsed time saved, as
        // for a correct answer.
        if (!test.isInfinite() && test.timeLeft > 0 && remainingTime <= 0) {
            //Time is out
            refreshRatingForPosition();
            pauseAndSaveTime();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            TextView textView = actionBar.getCustomView().findViewById(ViewIds.timerText);
            if (textView != null) {
                textView.setText(DisplayFormat.formatDuration(remainingTime));
            }
        }
        if (test.isInfinite()) {
            // Infinite tests count the time spent upward instead of down.
            remainingTime += 1000l;
        } else {
            // The bar is set before the step, matching the displayed value.
            timeProgress.setProgress((int) remainingTime);
            remainingTime -= 1000l;
        }

        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int position) {
        // The new exercise records the allowed time and the time already used as extras, read
        // later when scoring or reviewing.
        super.onRunningExerciseChanged(qPackage, test, exercise, position);
        exercise.putExtra("quasatro_allowed_time", timePerQuestion);
        exercise.putExtra("quasatro_elapsed_time", timePerQuestion - remainingTime);
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("time_per_question", timePerQuestion);
    }

    @Override
    public void previous(View view) {
        if (QRunner.getInstance().isRunning()) {
            getCurrentExerciseFragment().reset();
        } else
            super.previous(view);
    }

    @Override
    protected Decoder createDecoder() {
        // The decoder defers to decodeQuiz for each uri and key pair.
        return (Decoder<QPackage, UriKeyPair>) pair -> {
            return decodeQuiz(pair);
        };
    }

    /**
     * The default URI decoder's result is cast to QcmFile, so any other type throws
     * ClassCastException. It is then turned into a Quiz, the type computeTimePerExercise checks
     * for to read a per-exercise time.
     */
    private static QPackage decodeQuiz(UriKeyPair pair)
            throws IOException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ExceptionType {
        QcmFile qcmFile = (QcmFile) QRunner.DEFAULT_URI_DECODER.decode(pair);
        Quiz quiz = Quiz.from(qcmFile);

        return quiz;
    }

    @Override
    protected void goForward(boolean pressed) {

        handler2.removeCallbacks(timerRunnable);
        if (getTestManager() == null)
            return;
        // The correction mode is read before the branches, so a null test or config would fail
        // even when the test is not running.
        int correctionMode = getTestManager().getCurrentTest().getQuestionnaire().getConfig().getShowCorrectionMode();

        if (!getTestManager().isTestRunning()) {
            super.goForward(pressed);
        } else if (getTestManager().isPaused()) {
            //Test is paused
            //Go to next question
            timerRunnable.run();
        } else if (getTestManager().isTestRunning() && correctionMode != 0) {
            handler2.postDelayed(timerRunnable, 500);
        } else {
            pauseAndSaveTime();
        }
    }

    @Override
    protected void updatePageCounter(int position) {
        super.updatePageCounter(position);

        PlayerSettings settings = getExerciseView();
        // In manual mode while the runner runs, the next button reads skip. The finish label shows
        // answer-pending unless the run is paused.
        if (!settings.isAutoSwipe() && isRunnerRunning()) {
            getNextButton().setText(StringIds.skipQuestion);
            if (!isRunnerPaused())
                getFinishButton().setText(StringIds.answerPending);
        }
    }

    /**
     * Theme style used by this activity. It adds no fields, so its copy constructor relies on the
     * parent copy.
     */
    public static class QuizState extends ThemeStyle {

        public QuizState(ThemeStyle other) {
            super(other);
            if (other instanceof QuizState) {

            }
        }

        QuizState() {

        }

        public static QuizState createQuizState() {
            return new QuizState();
        }

        /**
         * Builder whose text-size setters forward to the parent builder's setters under shorter
         * names.
         */
        public static class StateBuilder extends ThemeStyle.Builder {
            private QuizState state;

            public StateBuilder() {
                this(new QuizState());
            }

            protected StateBuilder(QuizState settings) {
                state = settings;
                super.style = settings;
            }

            @Override
            public QuizState build() {
                // Each build wraps the parent's result in a new QuizState copy.
                return (QuizState) new QuizState(super.build());
            }

            public StateBuilder setMaxQuestionTextSize(float value) {
                setMaxQuestionLabelTextSize(value);
                return this;
            }

            public StateBuilder setMinQuestionTextSize(float value) {
                setMinQuestionLabelTextSize(value);
                return this;
            }

            public StateBuilder setCommentTextSize(float value) {
                setCommentsTextSize(value);
                return this;
            }
        }
    }


    /**
     * Player behaviour options on top of the exercise settings, read from and written to bundles
     * under the keys below and parcelled in a fixed field order.
     */
    public static class PlayerSettings extends ExerciseSettings implements Parcelable {
        public static String vibrateOnPauseKey = "player.settings.behaviour.vibrate.duration.ON_ACTION_PAUSE";
        public static String answerAutoSubmitKey = "player.settings.behaviour.ANSWER_AUTO_SUBMIT_ALLOWED";
        public static String touchToPauseKey = "player.settings.behaviour.gesture.TOUCH_TO_PAUSE_ALLOWED";
        public static String swipeToNextKey = "player.settings.behaviour.gesture.SWIPE_TO_MOVE_NEXT_ALLOWED";
        public static String autoSwipingKey = "player.settings.time.AUTO_SWIPING";
        public static String suspenseDurationKey = "player.settings.time.SUSPENSE_DURATION";
        public static String suspenseBlinkingDurationKey = "player.settings.time.SUSPENSE_BLINKING_DURATION";
        public static final Creator<PlayerSettings> CREATOR = new Creator<PlayerSettings>() {
            @Override
            public PlayerSettings createFromParcel(Parcel in) {
                return new PlayerSettings(in);
            }

            @Override
            public PlayerSettings[] newArray(int size) {
                return new PlayerSettings[size];
            }
        };
        /**
         * Delay before an automatic move, in ms. Any negative value turns auto swipe off, since
         * isAutoSwipe tests >= 0, while 0 still counts as on.
         */
        int swipeDelay = 2350;
        int suspenseDuration = 300;
        /**
         * Null means unset. Parcels carry a presence byte before the value, and bundles omit the
         * key.
         */
        Integer suspenseBlinkingDuration;
        long vibrateDuration = 0;
        boolean touchToPause = false;
        boolean swipeToNext = true;
        boolean answerAutoSubmit = true;

        /**
         * Reads must follow writeToParcel exactly: two ints, a presence byte with an optional int,
         * a long, then three flag bytes.
         */
        protected PlayerSettings(Parcel in) {
            super(in);
            swipeDelay = in.readInt();
            suspenseDuration = in.readInt();
            if (in.readByte() == 0) {
                suspenseBlinkingDuration = null;
            } else {
                suspenseBlinkingDuration = in.readInt();
            }
            vibrateDuration = in.readLong();
            touchToPause = in.readByte() == 1;
            swipeToNext = in.readByte() == 1;
            answerAutoSubmit = in.readByte() == 1;
        }

        /**
         * Player fields are copied only from another PlayerSettings; any other source leaves them
         * at their defaults.
         */
        public PlayerSettings(ExerciseSettings source) {
            super(source);
            if (source instanceof PlayerSettings) {
                PlayerSettings other = (PlayerSettings) source;
                this.swipeDelay = other.swipeDelay;
                this.suspenseDuration = other.suspenseDuration;
                this.suspenseBlinkingDuration = other.suspenseBlinkingDuration;
                this.vibrateDuration = other.vibrateDuration;
                this.touchToPause = other.touchToPause;
                this.swipeToNext = other.swipeToNext;
                this.answerAutoSubmit = other.answerAutoSubmit;
            }
        }

        PlayerSettings() {

        }


        public static PlayerSettings createPlayerSettings() {
            return new PlayerSettings();
        }

        /**
         * Defaults match the field defaults: no touch-to-pause, swipe-to-next on, auto-submit on,
         * 2350 ms delay, 300 ms suspense. Vibration falls back to Bundle.getLong's 0. The blinking
         * duration is set only when its key is present, so otherwise it stays null.
         */
        public static PlayerSettings createFromBundle(Bundle args) {
            SettingsBuilder builder = new PlayerSettings(ExerciseSettings.fromBundle(args))
                    .toBuilder()
                    .setTouchToPause(args.getBoolean(touchToPauseKey, false))
                    .setSwipeToNext(args.getBoolean(swipeToNextKey, true))
                    .setAnswerAutoSubmit(args.getBoolean(answerAutoSubmitKey, true))
                    .setSwipeDelay(args.getInt(autoSwipingKey, 2350))
                    .setSuspenseDuration(args.getInt(suspenseDurationKey, 300))
                    .setVibrateDuration(args.getLong(vibrateOnPauseKey));
            if (args.containsKey(suspenseBlinkingDurationKey))
                builder.setSuspenseBlinkingDuration(args.getInt(suspenseBlinkingDurationKey));
            return builder.build();
        }

        @Override
        public Bundle toBundle() {
            Bundle args = super.toBundle();
            args.putInt(autoSwipingKey, swipeDelay);
            // A negative suspense duration is not written, so reading the bundle back gives the
            // 300 default; for example, -1 returns as 300.
            if (suspenseDuration >= 0)
                args.putInt(suspenseDurationKey, suspenseDuration);
            // A null or negative blinking duration is left out and reads back as null.
            if (suspenseBlinkingDuration != null && suspenseBlinkingDuration >= 0) {
                args.putInt(suspenseBlinkingDurationKey, suspenseBlinkingDuration);
            }
            args.putLong(vibrateOnPauseKey, vibrateDuration);
            args.putBoolean(touchToPauseKey, touchToPause);
            args.putBoolean(swipeToNextKey, swipeToNext);
            args.putBoolean(answerAutoSubmitKey, answerAutoSubmit);

            return args;
        }

        public SettingsBuilder toBuilder() {
            return new SettingsBuilder(this);
        }

        public long getVibrateDuration() {
            return vibrateDuration;
        }

        public int getSuspenseDuration() {
            return suspenseDuration;
        }

        public int getSwipeDelay() {
            return swipeDelay;
        }

        public boolean isAnswerAutoSubmit() {
            return answerAutoSubmit;
        }

        public boolean isAutoSwipe() {
            // A zero delay still counts as auto swipe; only negatives, such as the -1 from
            // disableAutoSwipe, turn it off.
            return swipeDelay >= 0;
        }

        public boolean isGestureEnabled() {
            // Gestures are wired when either touch-to-pause or swipe-to-next is allowed.
            return touchToPause || swipeToNext;
        }

        public boolean isSwipeToNext() {
            return swipeToNext;
        }

        public boolean isTouchToPause() {
            return touchToPause;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(swipeDelay);
            dest.writeInt(suspenseDuration);
            if (suspenseBlinkingDuration == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(suspenseBlinkingDuration);
            }
            dest.writeLong(vibrateDuration);
            dest.writeByte((byte) (touchToPause ? 1 : 0));
            dest.writeByte((byte) (swipeToNext ? 1 : 0));
            dest.writeByte((byte) (answerAutoSubmit ? 1 : 0));
        }

        /**
         * Edits a new PlayerSettings made from the given one, so setters never reach the source's
         * player fields. build hands back that same instance, not a copy, so setters called after
         * build still change the built object.
         */
        public static class SettingsBuilder extends ExerciseSettings.Builder {
            private final PlayerSettings playerSettings;

            public SettingsBuilder() {
                this(new PlayerSettings());
            }

            protected SettingsBuilder(PlayerSettings settings) {
                this.playerSettings = new PlayerSettings(settings);
                super.settings = this.playerSettings;
            }

            @Override
            public PlayerSettings build() {
                return (PlayerSettings) super.settings;
            }


            public SettingsBuilder setAnswerAutoSubmit(boolean answerAutoSubmit) {
                this.playerSettings.answerAutoSubmit = answerAutoSubmit;
                return this;
            }

            public SettingsBuilder disableAutoSwipe() {
                // Any negative delay disables auto swipe; -1 is the value used here.
                this.playerSettings.swipeDelay = -1;
                return this;
            }

            /**
             * Turns off the behaviours of the given ExerciseSettings.DISABLE_* flags.
             */
            public SettingsBuilder disable(int flags) {
                addFlags(flags);
                return this;
            }

            /**
             * Turns off the automatic play of question sounds (the given flag, DISABLE_REPLAY).
             */
            public SettingsBuilder disableAutoPlay(int flag) {
                return disable(flag);
            }

            public SettingsBuilder setSwipeToNext(boolean swipeToNext) {
                this.playerSettings.swipeToNext = swipeToNext;
                return this;
            }

            public SettingsBuilder setTouchToPause(boolean touchToPause) {
                this.playerSettings.touchToPause = touchToPause;
                return this;
            }

            public SettingsBuilder setVibrateDuration(long vibrateDuration) {
                this.playerSettings.vibrateDuration = vibrateDuration;
                return this;
            }


            public SettingsBuilder setSuspenseBlinkingDuration(int suspenseBlinkingDuration) {
                this.playerSettings.suspenseBlinkingDuration = suspenseBlinkingDuration;
                return this;
            }

            public SettingsBuilder setSuspenseDuration(int suspenseDuration) {
                this.playerSettings.suspenseDuration = suspenseDuration;
                return this;
            }

            public SettingsBuilder setSwipeDelay(int swipeDelay) {
                this.playerSettings.swipeDelay = swipeDelay;
                return this;
            }

            /**
             * The trainer moves on only through its action button: no auto swipe, no swipe to
             * the next question.
             */
            public SettingsBuilder setTrainerMode() {
                return disableAutoSwipe().setSwipeToNext(false);
            }

        }

    }

    /**
     * Links the runner and the quiz view to a gesture layer over the pager. The layer is shown
     * with a touch listener when the runner pauses, and hidden on resume, start, exercise change
     * and advance. mainHandler holds delayed touch tasks that cancelPendingTouch drops;
     * delayHandler clears the layer's background.
     */
    class TouchController implements QRunner.StateListener, QuizView.Listener {
        Handler mainHandler = new Handler(Looper.getMainLooper()), delayHandler = new Handler(Looper.getMainLooper());
        boolean swipeEnabled = true, showBackground = true, registered = false;
        QuizView quizView;
        View.OnTouchListener extraTouchListener;
        /**
         * Looked up when the controller is built in loadData, so the layout must already be set
         * then. Several methods do nothing while it is null.
         */
        View touchView = findViewById(ViewIds.gestureArea);
        /**
         * touching is true while a drag is under way and is read through isTouching before delayed
         * toasts run.
         */
        private boolean touching = false, pressed = false;

        private void enableTouch() {
            setTouchEnabled(true);

        }

        private void setTouchEnabled(boolean enable) {
            setSwipeListener(enable, null);
        }


        /**
         * Installs the swipe listener on the layer. When enabling, it also clears the background
         * after 500 ms. Leftward drags beyond 100 px, and wider than they are tall, keep the
         * gesture from the parent. A release at least 200 px left of the start within one second
         * moves to the next exercise. For example, a down at x=500 and an up at x=250 after 600 ms
         * moves on; an up at x=350 does not.
         */
        private void setSwipeListener(boolean enable, Pair<Float, Float> startPosition) {
            if (touchView == null)
                return;
            if (enable) {
                delayHandler.postDelayed(() -> clearBackground(), 500);
            }

            touchView.setOnTouchListener(new View.OnTouchListener() {
                // Seeded with the position of a down already seen by the background listener, so
                // that gesture continues without a new down.
                Pair<Float, Float> start = startPosition;

                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if (event == null) {
                        touching = false;
                        return false;
                    }
                    pressed = event.getAction() != MotionEvent.ACTION_UP;
                    // While the quiz view runs, every event is also forwarded to the pager before
                    // the swipe checks. The listener returns false, so the layer never consumes
                    // events.
                    if (quizView != null && quizView.isRunning()) {
                        touching = false;
                        viewPager.dispatchTouchEvent(event);
                    }
                    if (!swipeEnabled) {
                        touching = false;
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        touching = false;
                        start = Pair.of(event.getX(), event.getY());

                    } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) && start != null) {
                        touching = false;
                        // a quick leftward swipe moves to the next exercise
                        if (((start.first - event.getX()) > 200) && ((event.getEventTime() - event.getDownTime()) < 1000))
                        {
                            goNext();
                        }
                        // Clearing the start makes any later move or up ignored until a new down.
                        start = null;
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE && start != null) {
                        if (!touching) {
                            // Only the first move of a drag cancels pending touch tasks, such as a
                            // delayed result toast.
                            cancelPendingTouch();
                        }
                        touching = true;
                        float dx = start.first - event.getX(), dy = start.second - event.getY();
                        if (dx > dy && dx > 100) {
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    } else {
                        touching = false;
                    }

                    return false;
                }
            });
        }

        private void hideTouchView() {
            if (touchView != null) {
                touchView.setVisibility(View.INVISIBLE);
                touchView.setOnTouchListener(null);
            }
        }

        /**
         * Shows the layer at the pager's height when the runner pauses. A running quiz view gets
         * the swipe listener straight away. With a background shown, a first-touch listener waits
         * for a down on an idle view: it resets the idle state, hands over to a swipe listener
         * seeded with the down position, and forwards the event to the extra listener. Otherwise
         * swiping is enabled only if allowed.
         */
        private void showTouchView() {
            if (touchView != null) {
                touchView.setVisibility(View.VISIBLE);
                touchView.setMinimumHeight(viewPager.getHeight());

                if (!showBackground)
                    touchView.setBackground(null);
                if (quizView.isRunning())
                    enableTouch();
                else if (showBackground)
                    touchView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            pressed = event.getAction() != MotionEvent.ACTION_UP;
                            touching = event.getAction() == MotionEvent.ACTION_MOVE;
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                if (quizView != null && quizView.isIdle()) {
                                    quizView.resetIdle();
                                    setSwipeListener(true, Pair.of(event.getX(), event.getY()));
                                    if (extraTouchListener != null)
                                        extraTouchListener.onTouch(v, event);
                                }
                            }
                            return false;
                        }
                    });
                else if (swipeEnabled)
                    setTouchEnabled(false);
            }
        }

        @Override
        public void onStateChanged(int state) {
            if (state == 1) {
                setTouchEnabled(true);
            }
        }


        public boolean isTouching() {
            return touching;
        }

        @Override
        public boolean onFinishRunning(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onResetRunner(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunCanceled(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunnerPaused(QPackage qPackage, Test test) {
            showTouchView();
            return false;
        }

        @Override
        public boolean onRunnerPrepare(String accessCode) {
            return false;
        }

        @Override
        public boolean onRunnerPrepared(QRunner.PrepareResult prepareResult) {


            if (quizView == null) {
                QuizView quizView = QuizActivity.this.quizView;
                this.quizView = quizView;
                quizView.addListener(this);
            }

            return false;
        }

        @Override
        public boolean onRunnerResume(QPackage qPackage, Test test) {
            hideTouchArea();
            return false;
        }


        @Override
        public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int position) {
            if (showBackground) {
                TypedValue outValue = new TypedValue();
                getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                touchView.setBackgroundResource(outValue.resourceId);
            }
            touchView.setOnTouchListener(null);
            return false;
        }

        @Override
        public boolean onRunningTimeOut(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onStartRunning(QPackage qPackage, Test test) {
            if (touchView != null) {
                touchView.setVisibility(View.INVISIBLE);
                touchView.setOnTouchListener(null);
            }
            return false;
        }

        private void hideTouchArea() {
            if (touchView != null) {
                touchView.setVisibility(View.INVISIBLE);
                touchView.setOnTouchListener(null);
            }
        }

        private void clearBackground() {
            touchView.setBackground(null);
        }

        /**
         * Posted on mainHandler so cancelPendingTouch can drop it before it runs.
         */
        void postDelayedTouch(Runnable runnable, long minDelay) {
            mainHandler.postDelayed(runnable, minDelay);
        }

        /**
         * Detaches from the runner and the quiz view, unregisters from the runner again if an
         * instance exists, then clears messages on the layer's handler and its touch listener.
         */
        public void release() {
            detach();
            if (quizView != null) quizView.removeListener(this);

            QRunner qRunner = QRunner.getInstance();
            if (qRunner != null)
                qRunner.unregisterStateListener(this);
            if (touchView != null) {
                Handler handler = touchView.getHandler();
                if (handler != null)
                    handler.removeCallbacksAndMessages(null);
                touchView.setOnTouchListener(null);
            }
        }

        void cancelPendingTouch() {
            // Removes everything queued on mainHandler, meaning every task posted through
            // postDelayedTouch.
            mainHandler.removeCallbacksAndMessages(null);
        }

        public TouchController setExtraTouchListener(View.OnTouchListener touchListener) {
            extraTouchListener = touchListener;
            return this;
        }


        public TouchController setSwipeEnabled(boolean swipeEnabled) {
            this.swipeEnabled = swipeEnabled;
            return this;
        }

        public TouchController setShowBackground(boolean showBackground) {
            this.showBackground = showBackground;
            return this;
        }

        /**
         * Registers with the runner and binds the activity's quiz view if none is bound yet. A
         * null view leaves it unbound until onRunnerPrepared.
         */
        public void attach(QRunner qRunner) {
            registered = true;
            qRunner.registerStateListener(this);
            if (quizView == null) {
                quizView = QuizActivity.this.quizView;
                if (quizView != null) quizView.addListener(this);
            }
        }

        public void detach() {
            // Undoes attach: unregisters from the runner and stops listening to the quiz view, but
            // keeps the reference.
            QRunner.getInstance().unregisterStateListener(this);
            if (quizView != null)
                quizView.removeListener(this);
            registered = false;
        }


    }
}
