/*
 * Covers WebViewActivity's static launcher and its behaviour when no page is given. openPage is
 * called with the Application, and the test reads back the intent Robolectric recorded for it; a
 * bare intent makes the activity finish during create.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WebViewActivityTest {

    @Test
    public void aBrowsePageOpensInTheWebScreen() {
        Application app = RuntimeEnvironment.getApplication();
        WebViewActivity.openPage(app, "https://help.example/play-modes");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("https://help.example/play-modes"), started.getData());
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, so
        // openPage must add it when it is given the Application.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void withoutAPageTheScreenCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        // The intent carries no data URI, so create alone is expected to finish the screen.
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
