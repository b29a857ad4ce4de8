package com.android.qmaker.exercise.activities;

import android.app.AlertDialog;
import android.os.Looper;

import app.dialogs.PlayModeDialog;
import app.engine.PlayerSettings;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.android.qmaker.exercise.activities.PlayerTest.answer;
import static com.android.qmaker.exercise.activities.PlayerTest.finish;
import static com.android.qmaker.exercise.activities.PlayerTest.playDefault;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The retake of a player started by the app's launcher (its launch hooks are the application's, so
 * this test has a process of its own).
 */
@RunWith(RobolectricTestRunner.class)
public class RetakeChoicesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void release() {
        new PlayerTest().release();
    }

    @Test
    public void retakeChoicesOpenFromTheLaunchedPlayer() throws Exception {
        PlayerSettings.getInstance().getPreferences().putBoolean("replay_handler_advanced", true);
        ExerciseActivity activity = playDefault(PlayerTest.newPackage(folder.getRoot(), "capitals"));
        answer(activity, "paris", "rome");
        AlertDialog result = finish(activity);

        result.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("advanced_test_handler") instanceof PlayModeDialog);
    }
}
