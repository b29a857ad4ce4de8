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
import org.robolectric.android.controller.ActivityController;

import com.solrozo.qcm.R;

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
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    /** A reader screen given a new intent shows the new text and its button opens the new target. */
    @Test
    public void aReaderReusedForANewIntentShowsAndActsOnTheNewOne() {
        Application app = RuntimeEnvironment.getApplication();
        Intent first = new Intent(app, MarkdownActivity.class).putExtra(AbstractReaderActivity.EXTRA_TITLE, "One")
                .putExtra(AbstractReaderActivity.EXTRA_DATA, "# One");
        ActivityController<MarkdownActivity> controller = Robolectric.buildActivity(MarkdownActivity.class, first).setup();
        controller.newIntent(new Intent(app, MarkdownActivity.class).putExtra(AbstractReaderActivity.EXTRA_TITLE, "Two")
                .putExtra(AbstractReaderActivity.EXTRA_DATA, "# Two")
                .putExtra(AbstractReaderActivity.EXTRA_ACTION_DATA, "https://help.example/two"));
        MarkdownActivity activity = controller.get();
        assertEquals("Two", activity.getTitle().toString());
        activity.findViewById(R.id.action_button).performClick();
        assertEquals(Uri.parse("https://help.example/two"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void withoutAPageTheScreenCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class);
        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
