package com.android.qmaker.exercise.activities;

import android.net.Uri;

import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.android.qmaker.exercise.activities.PlayerTest.awaitStartedActivity;
import static com.android.qmaker.exercise.activities.PlayerTest.start;
import static org.junit.Assert.assertEquals;

/**
 * A player launched from a uri, as the copy sheet reader launches it (the launch hooks are the
 * application's, so this test has a process of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class PackageLanguageTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        new PlayerTest().release();
    }

    @Test
    public void playerLaunchedFromAUriTakesThePackageLanguage() throws Exception {
        QcmFile file = PlayerTest.newPackage(folder.getRoot(), "capitales");
        file.getSummary().getConfig().setLanguage("fr");
        file.save();
        // Screens launch players once the app's components are ready, as the splash waits for them;
        // the first start's own language setting would otherwise land after the package's.
        promise.Promise ready = QcmMaker.ensureAppComponentsReady();
        PlayerTest.await(ready::isCompleted);

        QcmMaker.createExerciseBuilder().setUri(Uri.parse(file.getUriString())).getRunner(RuntimeEnvironment.getApplication());
        ExerciseActivity activity = start(ExerciseActivity.class, awaitStartedActivity());

        assertEquals("fr", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
