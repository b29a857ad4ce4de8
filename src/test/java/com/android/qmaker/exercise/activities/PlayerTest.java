package com.android.qmaker.exercise.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.exercise.activities.QuizActivity;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;

import com.solrozo.qcm.utils.PackagePlayer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void release() {
        for (ActivityController<?> controller : started) {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
        started.clear();
        QRunner.getInstance().release();
    }

    /**
     * A package of three open questions (capitals of France, Italy, Spain), auto corrected.
     */
    static QcmFile newPackage(File dir, String name) throws Exception {
        QcmFile file = Quasatro.newQcmFile("file://" + new File(dir, name + ".qcm").getAbsolutePath());
        file.setTitle("Capitals");
        for (String capital : new String[]{"Paris", "Rome", "Madrid"}) {
            Qcm qcm = new Qcm(new Qcm.Question("Capital?"));
            qcm.setId(capital);
            qcm.setType("open");
            qcm.addProposition(new Qcm.Proposition(capital, true));
            file.append(qcm);
        }
        file.getSummary().getConfig().setAutoCorrectionEnable(true);
        file.save();
        return file;
    }

    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    static Intent awaitStartedActivity() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    static <T extends ExerciseActivity> T build(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    static <T extends ExerciseActivity> T start(Class<T> type, Intent intent) throws Exception {
        T activity = build(type, intent);
        await(() -> QRunner.getInstance().isRunning());
        return activity;
    }

    <T extends ExerciseActivity> T play(Class<T> type, String uri) throws Exception {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type).setData(Uri.parse(uri)));
    }

    /**
     * Plays the package as the previewer does, with the player that the launcher starts.
     */
    static ExerciseActivity playDefault(QcmFile file) throws Exception {
        assertTrue(PackagePlayer.playDefault(RuntimeEnvironment.getApplication(), file, "PlayerTest"));
        Intent intent = awaitStartedActivity();
        assertNotNull(intent);
        assertEquals(ExerciseActivity.class.getName(), intent.getComponent().getClassName());
        return start(ExerciseActivity.class, intent);
    }

    static void answer(ExerciseActivity activity, String... answers) {
        for (int i = 0; i < answers.length; i++) {
            Exercise exercise = activity.getCurrentTest().getExercise(i);
            exercise.setAnswer(answers[i]);
            exercise.setProspected(true);
        }
    }

    static AlertDialog latestResultDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing() ? dialog : null;
    }

    /**
     * Goes to the last page and presses finish once.
     */
    static AlertDialog finish(ExerciseActivity activity) throws InterruptedException {
        activity.goToPage(activity.getExerciseCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        activity.next(activity.getFinishButton());
        await(() -> latestResultDialog() != null);
        return latestResultDialog();
    }

    @Test
    public void onePressOfFinishShowsTheScoreOfTheAnswers() throws Exception {
        ExerciseActivity activity = playDefault(newPackage(folder.getRoot(), "capitals"));
        answer(activity, "paris", "rome", "lisbon");

        AlertDialog result = finish(activity);

        assertNotNull(result);
        String score = activity.getString(app.resources.StringIds.scoreLabel) + ": 2/3";
        assertTrue(shadowOf(result).getMessage().toString(), shadowOf(result).getMessage().toString().contains(score));
    }

    @Test
    public void retakeFromTheResultRestartsTheTest() throws Exception {
        ExerciseActivity activity = play(ExerciseActivity.class, newPackage(folder.getRoot(), "capitals").getUriString());
        answer(activity, "paris");
        AlertDialog result = finish(activity);
        assertFalse(QRunner.getInstance().isRunning());

        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> QRunner.getInstance().isRunning());

        assertTrue(QRunner.getInstance().isRunning());
        assertEquals(0, activity.getCurrentTest().getCopySheet().getRating().getReachedMarks(), 0);
        assertEquals(ExerciseActivity.PLAY_MODE_START_TEST_NEW, activity.getExerciseMode());
        assertEquals(0, activity.getCurrentPageIndex());
    }

    @Test
    public void anExerciseWithNoQuestionIsSpokenByItsPropositions() throws Exception {
        ExerciseActivity activity = play(ExerciseActivity.class, newPackage(folder.getRoot(), "capitals").getUriString());
        activity.textToSpeech = new TextToSpeech(activity, status -> { });
        Qcm qcm = new Qcm(null, new ArrayList<>(Arrays.asList(new Qcm.Proposition("Paris", true), new Qcm.Proposition("Lyon", false))));

        assertTrue(activity.speak(new Exercise(qcm), null));
    }

    /**
     * The row of the first proposition shown on the page (its list laid out, as on a screen).
     */
    static View firstChoice(ExerciseActivity activity, int page) {
        RecyclerView list = find(activity.getPageFragment(page).getView(), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getChildAt(0);
    }

    static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void quizModeRecordsTapsOnTheSecondQuestion() throws Exception {
        QcmFile file = Quasatro.newQcmFile("file://" + new File(folder.getRoot(), "choices.qcm").getAbsolutePath());
        for (String capital : new String[]{"Paris", "Rome"}) {
            Qcm qcm = new Qcm(new Qcm.Question("Capital?"));
            qcm.setId(capital);
            qcm.addProposition(new Qcm.Proposition(capital, true));
            qcm.addProposition(new Qcm.Proposition("Lyon", false));
            file.append(qcm);
        }
        file.save();
        QuizActivity activity = play(QuizActivity.class, file.getUriString());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        firstChoice(activity, 0).performClick();
        activity.next(activity.getNextButton());
        await(() -> activity.getCurrentPageIndex() == 1);
        assertEquals(1, activity.getCurrentPageIndex());

        View row = firstChoice(activity, 1);
        String label = ((android.widget.TextView) row.findViewById(app.res.ViewIds.label)).getText().toString();
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        for (Qcm.Proposition answer : activity.getCurrentTest().getExercise(1).getAnswers())
            assertEquals(answer.getLabel(), answer.getLabel().equals(label), answer.getTruth());
    }
}
