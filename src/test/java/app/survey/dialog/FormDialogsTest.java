package app.survey.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.Repository;
import com.solrozo.qcm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.dialog.MessageDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FormDialogsTest {
    AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Form identityForm() {
        return new Form("identity", new ArrayList<>(Collections.singletonList(new Form.Field("name", "Name", true))));
    }

    static EditText firstFieldInput(MessageDialog dialog) {
        RecyclerView list = dialog.getDialogView().findViewById(app.resid.StringIds.fieldsList);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        return list.getChildAt(0).findViewById(app.resources.ViewIds.fieldInput);
    }

    @Test
    public void filledFormIsHandedOn() {
        List<Form> filled = new ArrayList<>();
        MessageDialog dialog = FormDialogs.createFormDialogNoCancel(activity, identityForm(), false, filled::add);
        idle();
        firstFieldInput(dialog).setText("Ada");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(1, filled.size());
        assertEquals("Ada", filled.get(0).getField("name").getValueString());
    }

    @Test
    public void emptyRequiredFieldIsRefused() {
        List<Form> filled = new ArrayList<>();
        MessageDialog dialog = FormDialogs.createFormDialogNoCancel(activity, identityForm(), false, filled::add);
        idle();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(filled.isEmpty());
        assertTrue(dialog.isShowing());
        assertNotNull(firstFieldInput(dialog).getError());
    }

    @Test
    public void acceptanceNoteShowsAndAsksForTheBox() {
        List<Form> filled = new ArrayList<>();
        MessageDialog dialog = FormDialogs.createFormDialogNoCancel(activity, identityForm(), true, filled::add);
        idle();
        assertEquals(View.VISIBLE, dialog.getNoteView().getVisibility());
        assertTrue(dialog.getNoteView().getText().toString().startsWith(activity.getString(app.resid.ResourceIds.acceptanceNote)));
        firstFieldInput(dialog).setText("Ada");

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(filled.isEmpty());
        assertEquals(activity.getString(app.resid.ResourceIds.acceptanceRequiredError), dialog.getNoteView().getError().toString());
    }

    @Test
    public void failedAuthenticationStillHandsTheIdentityOn() {
        List<Bundle> identities = new ArrayList<>();
        Form form = identityForm();
        form.getField("name").setValue("Ada");
        MessageDialog dialog = FormDialogs.createFormDialog(activity, new Repository(null, "firebase://database/forms", null), form, false, identities::add);
        idle();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && identities.isEmpty(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }

        assertEquals(1, identities.size());
        assertEquals("Ada", identities.get(0).getString("name"));
    }
}
