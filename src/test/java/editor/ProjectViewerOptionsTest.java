package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingStandIn;
import com.android.billingclient.api.Purchase;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.adapter.MenuAdapter;
import app.core.QuasatroApp;
import app.dialog.MessageDialog;
import app.dialogs.ProjectViewerMoreOptionsDialog;
import app.editor.RatingPolicyEditDialog;
import app.editor.ScoringPolicyDialog;
import app.qcm.editor.QcmEditorFragmentTest;
import editor.adapters.RatingPolicyAdapter;

@RunWith(RobolectricTestRunner.class)
public class ProjectViewerOptionsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    File file;

    QSummary savedSummary() {
        try {
            return Quasatro.read(file).getSummary();
        } catch (Exception e) {
            return null;
        }
    }

    // The project viewer as the workspace page opens it: the editor launcher aimed at the viewer,
    // on a device whose storage is reached by path (legacy storage, storage permissions granted).
    ProjectViewerActivity openViewer() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        file = new File(folder.getRoot(), "capitals.qcm");
        QcmFile project = Quasatro.newQcmFile(file);
        project.append(EditorSessionTest.question("Capital of Peru?", "Lima", "Cusco"));
        project.append(EditorSessionTest.question("Largest ocean?", "Pacific", "Atlantic"));
        project.getSummary().setSubject(new Subject("geography", "Geography"));
        project.getSummary().setKnowledgeLevel(new KnowledgeLevel("easy", "Easy", 1));
        project.getSummary().setAuthor(new Author("author-1", "Garcilaso"));
        Quasatro.save(project);
        boolean[] ready = new boolean[1];
        QcmMaker.getInstance().ensureComponentsReady().onComplete(result -> ready[0] = true);
        EditorSessionTest.idleUntil(() -> ready[0]);
        QuasatroApp.getUserEngine().initEngine();

        QcmMaker.getInstance().newEditorLauncher().setQPackage(project).setEditorClass(ProjectViewerActivity.class)
                .start(RuntimeEnvironment.getApplication());
        Intent[] started = new Intent[1];
        EditorSessionTest.idleUntil(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        ProjectViewerActivity viewer = Robolectric.buildActivity(ProjectViewerActivity.class, started[0]).setup().get();
        EditorSessionTest.idleUntil(() -> viewer.getQcmFile() != null);
        return viewer;
    }

    Fragment shown(ProjectViewerActivity viewer, String tag) throws InterruptedException {
        EditorSessionTest.idleUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return viewer.getSupportFragmentManager().findFragmentByTag(tag);
    }

    ScoringPolicyDialog openScoring(ProjectViewerActivity viewer) throws InterruptedException {
        viewer.findViewById(R.id.config).performClick();
        EditorSessionTest.idleUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("MarksDefEditDialog") instanceof ScoringPolicyDialog);
        // The time a user takes to read the list (the session relabels it after 200 ms).
        shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
        return (ScoringPolicyDialog) viewer.getSupportFragmentManager().findFragmentByTag("MarksDefEditDialog");
    }

    @Test
    public void aScoringPolicyChosenFromTheViewerIsStoredOnTheProject() throws Exception {
        ProjectViewerActivity viewer = openViewer();
        RecyclerView rows = openScoring(viewer).getDialog().findViewById(R.id.recyclerViewId);
        EditorSessionTest.idleUntil(() -> rows.findViewHolderForAdapterPosition(0) != null);
        RatingPolicyDefinition first = ((RatingPolicyAdapter) rows.getAdapter()).getItem(0);
        ((RatingPolicyAdapter.PolicyViewHolder) rows.findViewHolderForAdapterPosition(0)).clickable.performClick();
        EditorSessionTest.idleUntil(() -> savedSummary() != null && savedSummary().getConfig().getRatingPolicyDefinition() != null);
        assertEquals(first.getTitle(), savedSummary().getConfig().getRatingPolicyDefinition().getTitle());

        // A new policy is written on the policy editor's own form.
        openScoring(viewer).getDialog().findViewById(R.id.addLink).performClick();
        EditorSessionTest.idleUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("MarksDefEditDialog") instanceof RatingPolicyEditDialog);
        RatingPolicyEditDialog form = (RatingPolicyEditDialog) viewer.getSupportFragmentManager().findFragmentByTag("MarksDefEditDialog");
        assertNotNull(form.findViewById(R.id.dmp_m_ui_mpa_v));
    }

    @Test
    public void anAmbianceSoundPickedInTheProjectOptionsIsStored() throws Exception {
        ProjectViewerActivity viewer = openViewer();
        File sound = folder.newFile("rain.mp3");
        Files.write(sound.toPath(), new byte[]{73, 68, 51, 3, 0, 0, 0, 0, 0, 0});
        // The ambiance soundtrack is a paid feature: this user bought it in the store.
        BillingStandIn.recordPurchase(new Purchase("{\"productId\":\"feature_access_edit_ambiance_soundtrack\",\"purchaseToken\":\"a1\"}", ""), "inapp");
        viewer.findViewById(R.id.moreRow).performClick();
        ProjectViewerMoreOptionsDialog options = (ProjectViewerMoreOptionsDialog) shown(viewer, "ProjectViewerMoreOptionBottomSheetDialog");
        // The sheet's "background sound" row opens the sound picker, which takes the browsed file.
        RecyclerView rows = (RecyclerView) options.getView();
        int row = ((MenuAdapter) rows.getAdapter()).indexOfItem(options.findMenuItem(R.id.action_sound));
        EditorSessionTest.idleUntil(() -> rows.findViewHolderForAdapterPosition(row) != null);
        ((MenuAdapter.MenuViewHolder) rows.findViewHolderForAdapterPosition(row)).getActionView().performClick();
        shown(viewer, "SoundPickerDialog").onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
        EditorSessionTest.idleUntil(() -> savedSummary() != null && savedSummary().getSoundUri() != null);
        assertNotNull(savedSummary().getSoundUri());
        assertNotNull(Quasatro.read(file).getResource().getEntry(savedSummary().getSoundUri()).openInputStream());
    }

    @Test
    public void theSubjectLevelAndAuthorRowsShowTheirDialogs() throws Exception {
        ProjectViewerActivity viewer = openViewer();
        int[] rows = {R.id.subjectRow, R.id.levelRow, R.id.author};
        String[] shows = {"Geography", "Easy", "Garcilaso"};
        for (int i = 0; i < rows.length; i++) {
            viewer.findViewById(rows[i]).performClick();
            MessageDialog dialog = (MessageDialog) shown(viewer, "QDialog");
            String text = dialog.getTitleView().getText() + " " + dialog.getMessageView().getText();
            assertTrue(text, dialog.isShowing() && text.contains(shows[i]));
            dialog.dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theProjectOptionsSheetComesBackWhenItsActivityIsRecreated() throws Exception {
        QcmEditorFragmentTest.Host.file = Quasatro.newQcmFile(new File(folder.getRoot(), "capitals.qcm"));
        ActivityController<QcmEditorFragmentTest.Host> host = Robolectric.buildActivity(QcmEditorFragmentTest.Host.class).setup();
        ProjectViewerMoreOptionsDialog.newInstance(host.get(), host.get(), null);
        shadowOf(Looper.getMainLooper()).idle();

        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ProjectViewerMoreOptionsDialog options = (ProjectViewerMoreOptionsDialog) host.get().getSupportFragmentManager()
                .findFragmentByTag("ProjectViewerMoreOptionBottomSheetDialog");
        assertTrue(options.isShowing());
    }
}
