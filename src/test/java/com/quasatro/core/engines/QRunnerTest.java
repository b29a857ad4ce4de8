/*
 * Exercises QRunner and TestManager end to end. The first test saves a one-question open package
 * and drives the runner obtained from getInstance through prepare, start, answering and finish. It
 * checks the listener events, the rating and a CopySheet round trip through toString and from. The
 * second test builds a TestManager over an in-memory questionnaire and checks that a retake keeps
 * only the questions the selector returns.
 */
package com.quasatro.core.engines;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QcmFile;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class QRunnerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        // Runs after each test, even one whose assertions failed, so a runner left running does
        // not carry into the next test.
        QRunner.getInstance().release();
    }

    @org.junit.Test
    public void preparedTestIsAnsweredFinishedAndRated() throws Exception {
        String uri = "file://" + new File(folder.getRoot(), "run.qcm").getAbsolutePath();
        QcmFile file = Quasatro.newQcmFile(uri);
        Qcm qcm = new Qcm(new Qcm.Question("Capital of France?"));
        qcm.setType("open");
        qcm.addProposition(new Qcm.Proposition("Paris", true));
        file.append(qcm);
        file.save();

        List<String> events = new ArrayList<>();
        QRunner runner = QRunner.getInstance();
        QRunner.StateListener listener = new QRunner.DefaultStateListener() {
            @Override
            public boolean onStartRunning(com.quasatro.core.io.QPackage qPackage, Test test) {
                // List.add returns true, so each callback returns true while recording the order
                // of events.
                return events.add("start");
            }

            @Override
            public boolean onFinishRunning(com.quasatro.core.io.QPackage qPackage, Test test) {
                return events.add("finish");
            }
        };
        runner.registerStateListener(listener);
        QRunner.PrepareResult result = runner.prepare(uri, null, Test.ExerciseSubmissionType.simultaneously, null, null);
        // A readable file with no protection must prepare without an error before start is called.
        assertNull(result.getError());
        assertTrue(runner.start());
        assertTrue(runner.isRunning());

        Exercise exercise = runner.getTestManager().getCurrentTest().getExercise(0);
        // The lowercase answer "paris" is expected to earn the full 1.0 mark against the
        // proposition "Paris".
        exercise.setAnswer("paris");
        exercise.setProspected(true);
        CopySheet copySheet = runner.finish();
        assertFalse(runner.isRunning());
        assertEquals(1.0, copySheet.getRating().getReachedMarks(), 0);
        assertTrue(copySheet.isExercisesFullyComposed());
        assertEquals("[start, finish]", events.toString());
        runner.unregisterStateListener(listener);

        // Parsing the sheet's string form must give back one sheet whose rating is still total.
        CopySheet restored = CopySheet.from(copySheet.toString());
        assertEquals(1, restored.getSheetCount());
        assertTrue(restored.getSheet(0).getRating().isTotal());
    }

    @org.junit.Test
    public void retakeKeepsOnlyTheSelectedQcms() {
        com.quasatro.core.entities.Questionnaire questionnaire = new com.quasatro.core.entities.Questionnaire();
        for (String label : new String[]{"a", "b", "c"})
            questionnaire.addQcm(new Qcm(new Qcm.Question(label)).addProposition(new Qcm.Proposition(label, true)));
        TestManager manager = new TestManager(null, questionnaire);
        assertTrue(manager.startTest());
        // The first finish ends the started test, and a second finish returns false because
        // nothing is running any more.
        assertTrue(manager.finishCurrentTest());
        assertFalse(manager.finishCurrentTest());

        // The selector receives the questionnaire and returns subList(1, 2), which is only
        // question "b". The last argument shows up in the retake's extras as "privacy_enabled",
        // and the reset leaves the manager not started.
        Test retake = manager.resetTest(true, q -> ((com.quasatro.core.entities.Questionnaire) q).getQcms().subList(1, 2), true);
        assertEquals(1, retake.getExerciseCount());
        assertEquals("b", retake.getExercise(0).getQuestion().getLabel());
        assertEquals(Boolean.TRUE, retake.getExtras().get("privacy_enabled"));
        assertFalse(manager.wasTestStarted());
    }
}
