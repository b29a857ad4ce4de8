/*
 * Plays a one-question package through the exercise screens, sharing the QRunner singleton across
 * tests. The first test answers in ExerciseActivity, finishes and checks the result dialog and the
 * mark. The second opens the same package in QuizActivity. The third runs the package directly on
 * QRunner, then hands the copy sheet to CPSXReaderActivity and checks the intent it starts. The
 * @After step releases the runner so no session carries into the next test.
 */
package com.android.qmaker.exercise.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.quasatro.exercise.activities.QuizActivity;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.activities.CPSXReaderActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        // QRunner.getInstance returns one shared runner, so it is released after each test to
        // start the next one fresh.
        QRunner.getInstance().release();
    }

    /**
     * The question is of type "open" with "Paris" as its true answer and auto-correction on, so a
     * typed answer is scored; the file URI is returned.
     */
    String newPackage() throws Exception {
        String uri = "file://" + new File(folder.getRoot(), "capitals.qcm").getAbsolutePath();
        QcmFile file = Quasatro.newQcmFile(uri);
        file.setTitle("Capitals");
        Qcm qcm = new Qcm(new Qcm.Question("Capital of France?"));
        qcm.setType("open");
        qcm.addProposition(new Qcm.Proposition("Paris", true));
        file.append(qcm);
        file.getSummary().getConfig().setAutoCorrectionEnable(true);
        file.save();
        return uri;
    }

    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms real sleep plus 100 ms of looper time, about 5 s real; it
        // returns quietly on timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    <T extends ExerciseActivity> T play(Class<T> type, String uri) throws Exception {
        // The package reaches the activity only through the intent's data URI.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).setData(Uri.parse(uri));
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Returns only once the runner reports a running session, or when await gives up.
        await(() -> QRunner.getInstance().isRunning());
        return activity;
    }

    @Test
    public void packageIsPlayedAnsweredScoredAndItsResultShown() throws Exception {
        ExerciseActivity activity = play(ExerciseActivity.class, newPackage());
        assertTrue(QRunner.getInstance().isRunning());

        Exercise exercise = activity.getCurrentTest().getExercise(0);
        // The lower-case answer still reaches the full mark asserted below.
        exercise.setAnswer("paris");
        exercise.setProspected(true);
        activity.getTestManager().finishCurrentTest();
        // requestFinish returns true when the finish was accepted.
        assertTrue(activity.requestFinish());
        // ProgressDialog extends AlertDialog, so a progress dialog could be the latest one; the
        // wait skips it and holds out for the result dialog.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(result);
        assertTrue(result.isShowing());
        // One question answered correctly gives 1.0 reached marks; the delta of 0 demands an exact
        // match.
        assertEquals(1.0, activity.getCurrentTest().getCopySheet().getRating().getReachedMarks(), 0);
    }

    @Test
    public void samePackageRunsInQuizMode() throws Exception {
        QuizActivity activity = play(QuizActivity.class, newPackage());
        assertNotNull(activity.getQuizView());
        assertEquals(1, activity.getExerciseCount());
        assertTrue(activity.getTestManager().isTestRunning());
    }

    @Test
    public void copySheetIsReopenedInTheReader() throws Exception {
        String uri = newPackage();
        QRunner runner = QRunner.getInstance();
        // The exercises are prepared for simultaneous submission, then start opens the session
        // before an answer is set.
        runner.prepare(uri, null, com.quasatro.core.entities.Test.ExerciseSubmissionType.simultaneously, null, null);
        runner.start();
        runner.getTestManager().getCurrentTest().getExercise(0).setAnswer("paris");
        // finish returns the copy sheet; the runner is released before the reader is built, so the
        // reader gets the session only through the intent.
        CopySheet sheet = runner.finish();
        runner.release();

        // The sheet travels as its string form under the json_copy_sheet extra, typed with the
        // copy-sheet MIME type.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CPSXReaderActivity.class)
                .setDataAndType(Uri.parse(uri), "application/cpsx-qcm")
                .putExtra("json_copy_sheet", sheet.toString());
        CPSXReaderActivity reader = Robolectric.buildActivity(CPSXReaderActivity.class, intent).setup().get();
        // peekNextStartedActivity does not consume the intent, so the get on the next line still
        // returns it.
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        // The reader passes the sheet on unchanged under a restore extra and finishes itself.
        assertEquals(sheet.toString(), started.getStringExtra("copysheet_state_to_restore"));
        assertTrue(reader.isFinishing());
    }
}
