/*
 * Checks that PlayOptionsBuilder turns each launcher added under a key into one PendingLaunch
 * whose Intent targets that launcher's activity. The orderer callback decides the final order of
 * the list. The project is built in memory and never saved, and the assertions use only its URI,
 * which the Intents carry as data.
 */
package com.android.quasatro.core.app.editor;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;

import quasatro.launch.QuasatroLauncher;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayOptionsBuilderTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theEditorOffersOnePlayerPerLauncherInTheOrderGivenByTheOrderer() throws Exception {
        QcmFile project = Quasatro.newQcmFile("file://" + folder.newFolder("project").getAbsolutePath() + "/");
        Qcm qcm = new Qcm(new Qcm.Question("Where is Lima?"));
        qcm.addProposition(new Qcm.Proposition("Peru", true));
        project.append(qcm);
        Context context = RuntimeEnvironment.getApplication();

        EditorBuilder.TestRunnerProvider players = new PlayOptionsBuilder()
                .add(context, "exercise", new QuasatroLauncher().setActivityClass(ExerciseActivity.class))
                .add(context, "quiz", new QuasatroLauncher().setActivityClass(QuizActivity.class))
                .setOrderer((pack, launches) -> Collections.reverse(launches))
                .build();
        List<EditorBuilder.PendingLaunch> launches = players.getTestRunners(project);

        assertEquals(2, launches.size());
        assertEquals("quiz", launches.get(0).key);
        assertEquals(QuizActivity.class.getName(), launches.get(0).intent.getComponent().getClassName());
        assertEquals("exercise", launches.get(1).key);
        assertEquals(ExerciseActivity.class.getName(), launches.get(1).intent.getComponent().getClassName());
        // The Intent's data must be the project's URI string, checked on the entry that was
        // registered first.
        assertEquals(project.getUriString(), launches.get(1).intent.getDataString());
    }
}
