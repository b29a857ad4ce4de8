package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.solrozo.qcm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageDialogTest {

    AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alertShowsItsLayoutAndReportsTheButton() {
        List<Object> results = new ArrayList<>();
        AlertDialogs dialog = AlertDialogs.create(activity, null, "Delete", "Delete the quiz?",
                new String[]{"Yes", "No"}, results::add);
        idle();

        assertTrue(dialog.isShowing());
        assertEquals("Delete", dialog.getTitleView().getText().toString());
        assertEquals("Delete the quiz?", dialog.getMessageView().getText().toString());
        assertEquals(View.GONE, dialog.getInputView().getVisibility());

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals(1, results.size());
        assertEquals(DialogInterface.BUTTON_NEGATIVE, results.get(0));
        assertFalse(dialog.isAdded());
    }

    @Test
    public void choiceWithInputReportsTheTextOnlyOnPositive() {
        List<Object> results = new ArrayList<>();
        ChoiceDialog dialog = ChoiceDialog.showInput(activity, "Limit", null, "12", "Max", results::add);
        idle();
        assertEquals("12", dialog.getInputView().getText().toString());

        dialog.getInputView().setText("20");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of("20"), results);
    }

    @Test
    public void clearedActionKeepsTheDialogOpen() {
        List<Integer> clicks = new ArrayList<>();
        AlertDialogs dialog = AlertDialogs.create(activity, R.drawable.dialog_icon, "Retry", "Try again?", new String[]{"Retry"}, null);
        dialog.clearAction().addClickListener((d, which) -> clicks.add(which));
        idle();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of(DialogInterface.BUTTON_POSITIVE), clicks);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void checkConfirmSetsBitEightWhenChecked() {
        List<Object> results = new ArrayList<>();
        CheckConfirmDialog dialog = CheckConfirmDialog.create(activity, null, "Share", "Share it?", "Don't ask again",
                new String[]{"Share", "Cancel"}, results::add);
        idle();
        assertEquals("Don't ask again", dialog.getNoteView().getText().toString());

        dialog.getNoteView().performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(List.of(8 | 1), results);
    }

    @Test
    public void requiredCheckBlocksTheButtonUntilChecked() {
        List<Object> results = new ArrayList<>();
        CheckConfirmDialog dialog = CheckConfirmDialog.create(activity, null, "Terms", "Accept the terms?", "I accept",
                new String[]{"Continue"}, results::add);
        dialog.setCheckRequired("Please accept", DialogInterface.BUTTON_POSITIVE);
        idle();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertEquals("Please accept", dialog.getNoteView().getError().toString());
        assertTrue(results.isEmpty());

        dialog.getCheckBox().setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(8 | 1), results);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void checkingTheBoxDisablesOnlyTheButtonsThatAreNotRequired() {
        CheckConfirmDialog dialog = CheckConfirmDialog.create(activity, null, "Reset", "Reset all?", "I understand",
                new String[]{"Reset", "Keep", "Later"}, null);
        dialog.setCheckRequired("Please confirm", DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE);
        idle();

        dialog.getCheckBox().setChecked(true);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
    }

    @Test
    public void textIconIsShownAsTextWhenNotAResourceId() {
        app.dialogs.MessageDialog dialog = app.dialogs.MessageDialog.build("?", "Title", "Text", new String[]{"OK"}, null);
        dialog.showSafely(activity, "QDialog");
        idle();

        assertEquals(View.VISIBLE, dialog.getIconTextView().getVisibility());
        assertEquals("?", dialog.getIconTextView().getText().toString());
        assertEquals(View.GONE, dialog.getIconView().getVisibility());
    }
}
