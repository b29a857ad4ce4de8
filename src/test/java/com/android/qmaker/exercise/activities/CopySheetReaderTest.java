package com.android.qmaker.exercise.activities;

import android.content.Intent;
import android.net.Uri;

import com.quasatro.core.engines.QRunner;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.survey.core.io.CPSXFile;
import com.solrozo.qcm.activities.CPSXReaderActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.android.qmaker.exercise.activities.PlayerTest.await;
import static com.android.qmaker.exercise.activities.PlayerTest.awaitStartedActivity;
import static com.android.qmaker.exercise.activities.PlayerTest.build;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * A copy sheet saved as a .cpsx, opened by the reader (it waits for the engine that the application
 * starts once, so this test has a process of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class CopySheetReaderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        new PlayerTest().release();
    }

    @Test
    public void savedCopySheetOpensInCorrectionWithItsAnswers() throws Exception {
        QcmFile file = PlayerTest.newPackage(folder.getRoot(), "capitals");
        QRunner runner = QRunner.getInstance();
        runner.prepare(file.getUriString(), null, com.quasatro.core.entities.Test.ExerciseSubmissionType.simultaneously, null, null);
        runner.start();
        runner.getTestManager().getCurrentTest().getExercise(0).setAnswer("paris");
        runner.getTestManager().getCurrentTest().getExercise(1).setAnswer("rome");
        runner.finish();
        String cpsx = "file://" + new File(folder.getRoot(), "capitals.cpsx").getAbsolutePath();
        CPSXFile.create(file, runner.getCurrentTest(), cpsx);
        runner.release();

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CPSXReaderActivity.class)
                .setDataAndType(Uri.parse(cpsx), "application/cpsx");
        CPSXReaderActivity reader = Robolectric.buildActivity(CPSXReaderActivity.class, intent).setup().get();
        Intent player = awaitStartedActivity();
        assertNotNull(player);
        assertTrue(reader.isFinishing());
        ExerciseActivity activity = build(ExerciseActivity.class, player);
        await(() -> activity.getPageCount() == 3);

        assertEquals(ExerciseActivity.PLAY_MODE_CORRECTION, activity.getExerciseMode());
        assertFalse(QRunner.getInstance().isRunning());
        CopySheet sheet = activity.getCurrentTest().getCopySheet();
        assertEquals(2.0, sheet.getRating().getReachedMarks(), 0);
        assertEquals("rome", activity.getCurrentTest().getExercise(1).getAnswer(0).getLabel());
    }

    @Test
    public void encryptedCopySheetOpensWithItsPassword() throws Exception {
        QcmFile file = PlayerTest.newPackage(folder.getRoot(), "capitals");
        QRunner runner = QRunner.getInstance();
        runner.prepare(file.getUriString(), null, com.quasatro.core.entities.Test.ExerciseSubmissionType.simultaneously, null, null);
        runner.start();
        runner.getTestManager().getCurrentTest().getExercise(1).setAnswer("rome");
        runner.finish();
        String cpsx = "file://" + new File(folder.getRoot(), "locked.cpsx").getAbsolutePath();
        CPSXFile.create(file, runner.getCurrentTest(), cpsx, SecurityManager.ENCRYPTION_ALGORITHM_AES_1, "s3cret");
        runner.release();

        CPSXFile read = CPSXFile.read(cpsx, "s3cret");
        assertEquals("rome", read.getCopySheet().getSheet(1).getAnswers().get(0).getLabel());
    }
}
