/*
 * Shows a MessageDialog over a plain AppCompatActivity and checks its title, its message and what
 * its listener receives. The dialog is built after the app theme is set, shown by letting the main
 * looper run, and clicked through its negative button. The listener gets the DialogInterface
 * button constant rather than an index into the label array.
 */
package com.solrozo.qcm.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDialogTest {

    @Test
    public void showsItsLayoutAndReportsTheRawButtonCode() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Set before show so that the dialog's views inflate against the app's theme rather than
        // the bare activity's.
        activity.setTheme(com.solrozo.qcm.R.style.AppTheme);
        List<Integer> results = new ArrayList<>();

        MessageDialog dialog = MessageDialog.show(activity, null, "Project", "Delete the project?",
                new String[]{"Delete", "Keep"}, results::add);
        // 100 ms of looper time lets the show step posted on the main thread run before isShowing
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        assertTrue(dialog.isShowing());
        assertEquals("Project", dialog.getTitleTextView().getText().toString());
        assertEquals("Delete the project?", dialog.getMessageTextView().getText().toString());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The click result may be posted, so the looper runs before the result list is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE), results);
    }
}
