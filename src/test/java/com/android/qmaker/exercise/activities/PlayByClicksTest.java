package com.android.qmaker.exercise.activities;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.quasatro.exercise.activities.QuizActivity;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.survey.core.io.CPSXFile;
import com.solrozo.qcm.activities.CPSXReaderActivity;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.utils.PackagePlayer;

import app.dialog.BaseBottomSheetDialog;
import app.dialogs.QcmLocationDialog;
import app.dialogs.TestDialogBase;
import app.dialogs.TestRetakeDialogs;
import app.zalmerel.StartToHomeTest;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player started through the play path shows each question and its propositions, and is
 * answered and paged by clicks on its views.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayByClicksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        new PlayerTest().release();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    /** The shown view whose text is the given one, with a height on screen. */
    static TextView shown(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown() && view.getHeight() > 0)
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /** Three questions of two propositions each, played through PackagePlayer.playDefault. */
    ExerciseActivity play() throws Exception {
        String uri = "file://" + new File(folder.getRoot(), "three.qcm").getAbsolutePath();
        QcmFile file = Quasatro.newQcmFile(uri);
        file.setTitle("Three");
        for (int i = 1; i <= 3; i++) {
            Qcm qcm = new Qcm(new Qcm.Question("Question " + i));
            qcm.addProposition(new Qcm.Proposition("Right " + i, true));
            qcm.addProposition(new Qcm.Proposition("Wrong " + i, false));
            file.append(qcm);
        }
        file.getSummary().getConfig().setAutoCorrectionEnable(true);
        file.save();

        Application app = RuntimeEnvironment.getApplication();
        assertTrue(PackagePlayer.playDefault(app, file, "test"));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ExerciseActivity.class.getName(), intent.getComponent().getClassName());

        ExerciseActivity activity = PlayerTest.build(ExerciseActivity.class, intent);
        await(() -> shown(activity.getWindow().getDecorView(), "Wrong 1") != null);
        return activity;
    }

    @Test
    public void questionsShowAndAreAnsweredByClicks() throws Exception {
        ExerciseActivity activity = play();
        View root = activity.getWindow().getDecorView();
        assertNotNull(shown(root, "Question 1?"));

        shown(root, "Right 1").performClick();
        assertTrue(activity.getCurrentTest().getExercise(0).getAnswers().stream()
                .anyMatch(p -> "Right 1".equals(p.getLabel()) && p.getTruth()));

        activity.findViewById(R.id.finish).performClick();
        await(() -> shown(root, "Right 2") != null);
        assertNotNull(shown(root, "Question 2?"));
        assertNotNull(shown(root, "Wrong 2"));
    }

    @Test
    public void aRetakeChoiceTappedRestartsTheTest() throws Exception {
        ExerciseActivity activity = play();
        await(() -> activity.getTestManager().wasTestStarted());
        shown(activity.getWindow().getDecorView(), "Right 1").performClick();
        AtomicReference<Object> chosen = new AtomicReference<>();
        BaseBottomSheetDialog dialog = TestRetakeDialogs.createSimpleHandler(activity, activity.getTestManager(), chosen::set, null);
        await(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());

        View sheet = dialog.getDialog().getWindow().getDecorView();
        await(() -> shown(sheet, "Retake all") != null);
        View row = (View) shown(sheet, "Retake all").getParent().getParent();
        row.findViewById(R.id.menuAction).performClick();
        await(() -> chosen.get() != null);

        assertEquals(TestDialogBase.RetakeMode.ALL, chosen.get());
        assertTrue(activity.getTestManager().wasTestStarted());
        assertTrue(activity.getCurrentTest().getExercise(0).getAnswers().stream().noneMatch(p -> p.getTruth()));
        assertEquals("all", activity.getCurrentTest().getExtras().get("retake_mode"));
    }

    @Test
    public void nextAndBackMoveAPageAndFinishGradesTheTaps() throws Exception {
        ExerciseActivity activity = play();
        await(() -> activity.getTestManager().wasTestStarted());
        View root = activity.getWindow().getDecorView();
        View next = activity.findViewById(R.id.finish);
        shown(root, "Right 1").performClick();
        next.performClick();
        StartToHomeTest.frames(activity, 1000);
        assertEquals(1, activity.getCurrentPageIndex());
        activity.findViewById(R.id.next).performClick();
        StartToHomeTest.frames(activity, 1000);
        assertEquals(0, activity.getCurrentPageIndex());
        next.performClick();
        StartToHomeTest.frames(activity, 1000);
        shown(root, "Right 2").performClick();
        next.performClick();
        StartToHomeTest.frames(activity, 1000);
        assertEquals(2, activity.getCurrentPageIndex());
        shown(root, "Wrong 3").performClick();
        next.performClick();
        await(() -> PlayerTest.latestResultDialog() != null);
        String score = activity.getString(app.resources.StringIds.scoreLabel) + ": 2/3";
        String message = shadowOf(PlayerTest.latestResultDialog()).getMessage().toString();
        assertTrue(message, message.contains(score));
    }

    /** Taps a label on each page in turn, then presses finish; the new result dialog. */
    static AlertDialog tapAndFinish(ExerciseActivity activity, String... labels) throws InterruptedException {
        AlertDialog before = PlayerTest.latestResultDialog();
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < labels.length; i++) {
            String label = labels[i];
            activity.goToPage(i);
            await(() -> shown(root, label) != null);
            shown(root, label).performClick();
        }
        PlayerTest.finish(activity);
        await(() -> PlayerTest.latestResultDialog() != null && PlayerTest.latestResultDialog() != before);
        return PlayerTest.latestResultDialog();
    }

    /** Two right answers and a wrong one, then the result's retake button and the given choice. */
    ExerciseActivity retake(String choice) throws Exception {
        ExerciseActivity activity = play();
        await(() -> activity.getTestManager().wasTestStarted());
        AlertDialog result = tapAndFinish(activity, "Right 1", "Right 2", "Wrong 3");
        assertTrue(shadowOf(result).getMessage().toString().contains(": 2/3"));
        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AtomicReference<View> sheet = new AtomicReference<>();
        await(() -> {
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("simple_test_handler");
            sheet.set(dialog instanceof BaseBottomSheetDialog && ((BaseBottomSheetDialog) dialog).getDialog() != null
                    ? ((BaseBottomSheetDialog) dialog).getDialog().getWindow().getDecorView() : null);
            return sheet.get() != null && shown(sheet.get(), choice) != null;
        });
        ((View) shown(sheet.get(), choice).getParent().getParent()).findViewById(R.id.menuAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void retakeFailedPlaysTheFailedQuestionOnly() throws Exception {
        ExerciseActivity activity = retake("Retake failed");
        assertEquals(1, activity.getPageCount());
        AlertDialog result = tapAndFinish(activity, "Right 3");
        assertTrue(shadowOf(result).getMessage().toString(), shadowOf(result).getMessage().toString().contains(": 1/1"));
    }

    @Test
    public void retakeAllShowsThePropositionsAndGradesTheNewTaps() throws Exception {
        ExerciseActivity activity = retake("Retake all");
        assertTrue(activity.getCurrentTest().getExercises().stream().allMatch(e -> e.getAnswers().stream().noneMatch(p -> p.getTruth())));
        AlertDialog result = tapAndFinish(activity, "Right 1", "Right 2", "Right 3");
        assertTrue(shadowOf(result).getMessage().toString(), shadowOf(result).getMessage().toString().contains(": 3/3"));
    }

    @Test
    public void aCopySheetOfThePlayOpensInCorrectionWithItsAnswers() throws Exception {
        ExerciseActivity played = play();
        await(() -> played.getTestManager().wasTestStarted());
        tapAndFinish(played, "Right 1", "Right 2", "Wrong 3");
        String cpsx = "file://" + new File(folder.getRoot(), "three.cpsx").getAbsolutePath();
        CPSXFile.create(played.getTestManager().getQPackage(), played.getCurrentTest(), cpsx);
        release();

        Application app = RuntimeEnvironment.getApplication();
        CPSXReaderActivity.start(app, Uri.parse(cpsx));
        Robolectric.buildActivity(CPSXReaderActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        ExerciseActivity activity = PlayerTest.build(ExerciseActivity.class, shadowOf(app).getNextStartedActivity());
        await(() -> activity.getPageCount() == 3);

        assertEquals(ExerciseActivity.PLAY_MODE_CORRECTION, activity.getExerciseMode());
        assertEquals(2.0, activity.getCurrentTest().getCopySheet().getRating().getReachedMarks(), 0);
        assertTrue(activity.getCurrentTest().getExercise(2).getAnswers().stream().anyMatch(p -> "Wrong 3".equals(p.getLabel()) && p.getTruth()));
    }

    /** A quiz as the new-quiz dialog builds it (60 s, no maximum count; auto corrected so a score shows), in exam mode as the home row menu stores it. */
    @Test
    public void aNewQuizInExamModeGivesEachQuestionTheWholeDuration() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Method build = QcmLocationDialog.class.getDeclaredMethod("buildQcmFile", Context.class, String.class, Uri.class);
        build.setAccessible(true);
        QcmFile file = (QcmFile) build.invoke(null, app, "Exam", Uri.fromFile(new File(folder.getRoot(), "exam.qcm")));
        for (int i = 1; i <= 3; i++) {
            Qcm qcm = new Qcm(new Qcm.Question("Question " + i));
            qcm.addProposition(new Qcm.Proposition("Right " + i, true));
            qcm.addProposition(new Qcm.Proposition("Wrong " + i, false));
            file.append(qcm);
        }
        file.getSummary().getConfig().setAutoCorrectionEnable(true);
        file.save();
        QPackageConfig config = QcmMaker.getDefaultPlaySettingConfigurator().getConfig(file);
        config.setPlayMode(1);
        QcmMaker.getDefaultPlaySettingConfigurator().saveConfig(file, config);

        assertTrue(PackagePlayer.playDefault(app, file, "test"));
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(QuizActivity.class.getName(), intent.getComponent().getClassName());
        QuizActivity activity = PlayerTest.build(QuizActivity.class, intent);
        await(() -> activity.getTestManager() != null && activity.getTestManager().wasTestStarted());
        View root = activity.getWindow().getDecorView();
        TextView timer = activity.getSupportActionBar().getCustomView().findViewById(R.id.timerText);
        TextView counter = activity.findViewById(R.id.pageCounter);
        String[] taps = {"Right 1", "Right 2", "Wrong 3"};
        for (int i = 0; i < 3; i++) {
            String page = (i + 1) + "/3";
            // Each question shows its 60 s, then still runs a second later.
            await(() -> page.contentEquals(counter.getText()) && "60".contentEquals(timer.getText()));
            await(() -> "59".contentEquals(timer.getText()));
            assertEquals(page + " 59", counter.getText() + " " + timer.getText());
            shown(root, taps[i]).performClick();
            activity.getFinishButton().performClick();
        }
        await(() -> PlayerTest.latestResultDialog() != null);
        String message = shadowOf(PlayerTest.latestResultDialog()).getMessage().toString();
        assertTrue(message, message.contains(activity.getString(R.string.scoreLabel) + ": 2/3"));
    }
}
