package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;


import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QxtParser;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.dialog.CropDialog;
import app.dialog.MessageDialog;
import app.qcm.editor.QcmEditorFragment;
import app.qcm.ui.QcmLocation;
import app.zalmerel.StartToHomeTest;

@RunWith(RobolectricTestRunner.class)
public class EditorSessionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    static Qcm question(String label, String truth, String... others) {
        Qcm qcm = new Qcm(new Qcm.Question(label));
        qcm.addProposition(new Qcm.Proposition(truth, true));
        for (String other : others)
            qcm.addProposition(new Qcm.Proposition(other, false));
        return qcm;
    }

    File file;

    List<Qcm> saved;

    // Reads the file again until it holds what the test waits for.
    boolean savedWith(java.util.function.Predicate<List<Qcm>> expected) {
        try {
            saved = Quasatro.read(file).getQuestionnaire().getQcms();
            return expected.test(saved);
        } catch (Exception e) {
            return false;
        }
    }

    QcmFile newProject(String name, Qcm... qcms) throws Exception {
        QcmFile project = Quasatro.newQcmFile(new File(folder.getRoot(), name));
        for (Qcm qcm : qcms)
            project.append(qcm);
        Quasatro.save(project);
        return project;
    }

    // A two-question project (and the questions given) opened the way the app opens it: QcmMaker's editor launcher.
    EditorActivity openEditor(Qcm... more) throws Exception {
        List<Qcm> qcms = new java.util.ArrayList<>(List.of(question("Capital of Peru?", "Lima", "Cusco"),
                question("Largest ocean?", "Pacific", "Atlantic")));
        qcms.addAll(List.of(more));
        QcmFile project = newProject("capitals.qcm", qcms.toArray(new Qcm[0]));
        file = new File(folder.getRoot(), "capitals.qcm");
        boolean[] ready = new boolean[1];
        QcmMaker.getInstance().ensureComponentsReady().onComplete(result -> ready[0] = true);
        idleUntil(() -> ready[0]);

        QcmMaker.getInstance().newEditorLauncher().setPackageFile(project).launch(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started[0]).setup().get();
        idleUntil(() -> editor.getCount() >= 2 && "Largest ocean?".equals(label(editor, 1)));
        return editor;
    }

    @Test
    public void theEditorOpensTheProjectFromItsLauncher() throws Exception {
        EditorActivity editor = openEditor();
        assertEquals("Capital of Peru?", editor.getEditorFragment(0).getQcm().getQuestion().getLabel());
        assertEquals("Largest ocean?", editor.getEditorFragment(1).getQcm().getQuestion().getLabel());
        assertNotNull(editor.getOptionsMenu().findItem(R.id.p0).getActionView());
    }

    @Test
    public void aNewQuestionAndAnEditedOneAreBothInTheFileAfterTwoSaves() throws Exception {
        EditorActivity editor = openEditor();
        Qcm first = editor.getEditorFragment(0).getQcm();
        first.getQuestion().setLabel("Capital city of Peru?");
        first.getProposition(0).setTruth(false);
        first.getProposition(1).setTruth(true);
        shadowOf(editor).clickMenuItem(R.id.l0);
        idleUntil(() -> savedWith(qcms -> "Capital city of Peru?".equals(qcms.get(0).getQuestion().getLabel())));
        assertTrue(saved.get(0).getProposition(1).isTruth());
        assertFalse(saved.get(0).getProposition(0).isTruth());

        // The editor keeps a blank page after the last question for the next one.
        idleUntil(() -> editor.getCount() == 3);
        Qcm added = editor.getEditorFragment(2).getQcm();
        added.getQuestion().setLabel("Highest peak?");
        added.addProposition(new Qcm.Proposition("Everest", true));
        added.addProposition(new Qcm.Proposition("K2", false));
        added.addProposition(new Qcm.Proposition("Denali", false));
        shadowOf(editor).clickMenuItem(R.id.l0);
        idleUntil(() -> savedWith(qcms -> qcms.size() == 3));
        Qcm read = saved.get(2);
        assertEquals("Highest peak?", read.getQuestion().getLabel());
        assertEquals(3, read.getPropositionCount());
        assertTrue(read.getProposition(0).isTruth());
    }

    @Test
    public void anImageAndASoundAttachAndACropIsSaved() throws Exception {
        EditorActivity editor = openEditor();
        QcmEditorFragment page = editor.getEditorFragment(0);
        File picture = folder.newFile("map.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        File sound = folder.newFile("anthem.mp3");
        Files.write(sound.toPath(), new byte[]{73, 68, 51, 3, 0, 0, 0, 0, 0, 0});
        Qcm.Question question = page.getQcm().getQuestion();
        page.onActivityResult(new QcmLocation(1, 0, 0, 0).encode(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idleUntil(() -> question.getImageUri() != null);
        page.onActivityResult(new QcmLocation(1, 0, 0, 1).encode(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
        idleUntil(() -> question.getSoundUri() != null);
        shadowOf(editor).clickMenuItem(R.id.l0);
        idleUntil(() -> savedWith(qcms -> qcms.get(0).getQuestion().getImageUri() != null));
        String imageUri = saved.get(0).getQuestion().getImageUri();
        byte[] before = readEntry(imageUri);
        assertTrue(before.length > 0);
        assertTrue(readEntry(saved.get(0).getQuestion().getSoundUri()).length > 0);

        PopupMenu menu = page.showQuestionImageMenu();
        menu.getMenu().performIdentifierAction(R.id.editImage, 0);
        idleUntil(() -> editor.getSupportFragmentManager().findFragmentByTag("crop_dialog") != null);
        CropDialog crop = (CropDialog) editor.getSupportFragmentManager().findFragmentByTag("crop_dialog");
        idleUntil(() -> crop.getCropImageView().getWholeImageRect() != null);
        crop.getCropImageView().setCropRect(new android.graphics.Rect(0, 0, 20, 15));
        crop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !java.util.Arrays.equals(before, readEntry(imageUri)));
        assertFalse(java.util.Arrays.equals(before, readEntry(imageUri)));
    }

    byte[] readEntry(String uri) {
        try (InputStream in = Quasatro.read(file).getResource().getEntry(uri).openInputStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    // What the import dialog hands the editor once the import is allowed (a premium feature).
    @Test
    public void aQcmThenAQxtImportLandInOrder() throws Exception {
        EditorActivity editor = openEditor();
        QcmFile more = newProject("more.qcm", question("Longest river?", "Nile", "Amazon"));
        editor.importResult(new ImportResult(Quasatro.read(more.getUriString()).getQuestionnaire().getQcms(), null, null, "qcm"));
        idleUntil(() -> "Longest river?".equals(label(editor, 2)));
        editor.importResult(new ImportResult(QxtParser.parse("Smallest country?\n+ Vatican\n- Monaco\n"), null, null, "qxt"));
        idleUntil(() -> "Smallest country?".equals(label(editor, 3)));
        assertEquals("Longest river?", label(editor, 2));
        shadowOf(editor).clickMenuItem(R.id.l0);
        idleUntil(() -> savedWith(qcms -> qcms.size() == 4));
        assertEquals("Longest river?", saved.get(2).getQuestion().getLabel());
        assertEquals("Smallest country?", saved.get(3).getQuestion().getLabel());
    }

    // Save, then save-and-play through the first runner of the menu's submenu.
    @Test
    public void saveAndPlayStartsThePlayerOnTheProject() throws Exception {
        EditorActivity editor = openEditor();
        editor.getEditorFragment(0).getQcm().getQuestion().setLabel("Capital city of Peru?");
        shadowOf(editor).clickMenuItem(R.id.l0);
        idleUntil(() -> savedWith(qcms -> "Capital city of Peru?".equals(qcms.get(0).getQuestion().getLabel())));
        SubMenu runners = editor.getOptionsMenu().findItem(R.id.n0).getSubMenu();
        runners.performIdentifierAction(runners.getItem(0).getItemId(), 0);
        Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(editor).getNextStartedActivity()) != null);
        assertEquals(ExerciseActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(Uri.fromFile(file), started[0].getData());
    }

    static String label(EditorActivity editor, int page) {
        QcmEditorFragment fragment = editor.getEditorFragment(page);
        return fragment != null && fragment.getQcm().getQuestion() != null ? fragment.getQcm().getQuestion().getLabel() : null;
    }

    // The editor opens on the last question: back twice to the first, next twice to the third, back twice.
    @Test
    public void theFirstQuestionsAnswersAreBackAfterPagingToTheThirdAndTheirChangeIsSaved() throws Exception {
        EditorActivity editor = openEditor(question("Highest peak?", "Everest", "K2"));
        for (int button : new int[]{R.id.v1, R.id.v1, R.id.s1, R.id.s1, R.id.v1, R.id.v1}) {
            editor.findViewById(button).performClick();
            StartToHomeTest.frames(editor, 1000);
        }
        assertEquals(0, editor.getCurrentIndex());
        EditText answer = editor.getEditorFragment(0).getView().findViewById(R.id.propositionContainer).findViewById(R.id.label);
        assertEquals("Lima", answer.getText().toString());
        answer.setText("Lima, Peru");
        shadowOf(editor).clickMenuItem(R.id.l0);
        idleUntil(() -> savedWith(qcms -> "Lima, Peru".equals(qcms.get(0).getProposition(0).getLabel())));
        assertEquals("Lima, Peru", saved.get(0).getProposition(0).getLabel());
    }

    // A shortcut added from the page's shortcuts popup ("Manage shortcuts"), then chosen there: its rows show on the
    // page, and the one ticked there is the right answer in the file.
    @Test
    public void aChosenShortcutsPropositionsShowOnThePageAndTheTickedOneIsSaved() throws Exception {
        EditorActivity editor = openEditor();
        int index = editor.getCurrentIndex();
        QcmEditorFragment page = editor.getEditorFragment(index);
        chooseShortcut(page, "> Manage shortcuts");
        dialog(editor, "ShortcutManagerDialog").getDialog().findViewById(R.id.addLink).performClick();
        StartToHomeTest.frames(editor, 300);
        MessageDialog edit = (MessageDialog) dialog(editor, "ShortcutPropositionEditDialog");
        edit.getInputView().setText("YesNoMaybe");
        RecyclerView rows = edit.getDialog().findViewById(R.id.propositionList);
        for (String label : new String[]{"Yes", "No", "Maybe"}) {
            if (!"Yes".equals(label))
                edit.getDialog().findViewById(R.id.helpText).performClick();
            StartToHomeTest.frames(editor, 200);
            ((EditText) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.label)).setText(label);
        }
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chooseShortcut(page, "YesNoMaybe");
        RecyclerView list = (RecyclerView) ((ViewGroup) page.getView().findViewById(R.id.propositionContainer)).getChildAt(0);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++)
            shown.append('[').append(((EditText) list.getChildAt(i).findViewById(R.id.label)).getText()).append(']');
        assertEquals("[Yes][No][Maybe]", shown.toString());
        View tick = list.getChildAt(0).findViewById(R.id.checkbox);
        tick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        tick.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(editor).clickMenuItem(R.id.l0);
        idleUntil(() -> savedWith(qcms -> "Yes".equals(qcms.get(index).getProposition(0).getLabel())));
        StringBuilder file = new StringBuilder();
        for (Qcm.Proposition p : saved.get(index).getPropositions())
            file.append('[').append(p.getLabel()).append(p.isTruth() ? " +]" : " -]");
        assertEquals("[Yes +][No -][Maybe -]", file.toString());
    }

    static DialogFragment dialog(EditorActivity editor, String tag) {
        return (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag);
    }

    // Opens the page's shortcuts popup and picks the item of that title.
    static void chooseShortcut(QcmEditorFragment page, String title) {
        page.getView().findViewById(R.id.shortcuts).performClick();
        StartToHomeTest.frames(page.getActivity(), 300);
        ListView items = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getCount(); i++)
            if (title.equals(String.valueOf(items.getItemAtPosition(i))))
                items.performItemClick(null, i, 0);
        StartToHomeTest.frames(page.getActivity(), 500);
    }
}
