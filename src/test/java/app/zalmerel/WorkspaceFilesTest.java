package app.zalmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import android.view.View;
import android.widget.TextView;

import app.core.QPackageManager;
import app.dialogs.PackageDeleteDialog;
import app.dialogs.QcmDialogs;
import app.dialogs.QcmExportDialog;
import app.dialogs.QcmRenameDialog;

import com.android.quasatro.core.memories.FileCache;
import com.android.quasatro.core.entities.User;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.utils.SimpleRatingPolicy;
import app.core.QuasatroApp;
import app.dialog.MessageDialog;
import app.dialogs.WorkspaceMenuBottomSheetDialog;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.engines.QcmMaker;

import host.ExternalStorageDocuments;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceFilesTest {
    HomeActivity home;
    PackageListFragment page;
    File workspace;

    // The engine works on worker threads, so real time passes along with the looper's.
    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    static String quiz(File file, String title) throws Exception {
        String uri = "file://" + file.getAbsolutePath();
        QcmFile qcm = Quasatro.newQcmFile(uri);
        qcm.setTitle(title);
        qcm.append(new Qcm(new Qcm.Question("Capital of " + title + "?")).addProposition(new Qcm.Proposition("Yes", true))
                .addProposition(new Qcm.Proposition("No", false)));
        qcm.save();
        return uri;
    }

    @Before
    public void startHome() throws Exception {
        ExternalStorageDocuments.install();
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        controller.setup();
        home = controller.get();
        idle(6000);
        page = (PackageListFragment) home.getFragment(0);
        workspace = QcmMaker.getDataStorage().getWorkspaceFile();
    }

    List<String> listedTitles() throws InterruptedException {
        page.onRefresh();
        idle(6000);
        List<String> titles = new ArrayList<>();
        for (Object item : page.adapter.getItems())
            titles.add(((QPackage) item).getSummary().getTitle());
        return titles;
    }

    @Test
    public void aNewQuizAndFilesOfTheWorkspaceAndOfAGrantedFolderAreListed() throws Exception {
        MessageDialog dialog = home.openProjectWithCallback(null);
        idle(500);
        dialog.getInputView().setText("Geography");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        assertTrue(new File(workspace, "geography.qcm").exists());

        quiz(new File(workspace, "one.qcm"), "One");
        quiz(new File(workspace, "two.qcm"), "Two");
        File granted = new File(Environment.getExternalStorageDirectory(), "Quizzes");
        granted.mkdirs();
        quiz(new File(granted, "three.qcm"), "Three");
        WorkspaceMenuBottomSheetDialog menu = WorkspaceMenuBottomSheetDialog.open(home, null);
        idle(500);
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Quizzes");
        menu.onActivityResult(24, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        idle(1000);
        assertTrue(QcmMaker.getDataStorage().getWorkspaceUris().contains(tree));

        List<String> titles = listedTitles();
        assertTrue(titles.toString(), titles.contains("geography"));
        assertTrue(titles.toString(), titles.contains("One"));
        assertTrue(titles.toString(), titles.contains("Two"));
        assertTrue(titles.toString(), titles.contains("Three"));
    }

    static int count(List<String> titles, String title) {
        int n = 0;
        for (String t : titles)
            if (title.equals(t))
                n++;
        return n;
    }

    @Test
    public void renameCopyAndDeleteChangeTheFilesOnDiskAndTheList() throws Exception {
        QPackageManager engine = QuasatroApp.getUserEngine();
        QcmFile history = engine.readPackageUri(quiz(new File(workspace, "history.qcm"), "History"));
        QcmRenameDialog rename = QcmRenameDialog.create(home, history, null);
        idle(500);
        assertEquals(View.VISIBLE, rename.getInputView().getVisibility());
        rename.getInputView().setText("Rome");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        File rome = new File(workspace, "Rome.qcm");
        assertTrue(rome.exists());
        assertFalse(new File(workspace, "history.qcm").exists());

        File copy = new File(workspace, "copy.qcm");
        engine.copyPackageAs(engine.readPackageUri("file://" + rome.getAbsolutePath()), "file://" + copy.getAbsolutePath(), "copy-id");
        assertTrue(copy.exists());
        assertEquals(2, count(listedTitles(), "Rome"));

        assertTrue(engine.deletePackage(engine.readPackageUri("file://" + copy.getAbsolutePath())));
        assertFalse(copy.exists());
        assertEquals(1, count(listedTitles(), "Rome"));
    }

    @Test
    public void renamingToTheLowerCaseNameOfAnotherQuizLeavesThatQuizAlone() throws Exception {
        String rome = quiz(new File(workspace, "Rome.qcm"), "Rome");
        QcmFile history = QuasatroApp.getUserEngine().readPackageUri(quiz(new File(workspace, "history.qcm"), "History"));
        QcmRenameDialog rename = QcmRenameDialog.create(home, history, null);
        idle(500);
        rename.getInputView().setText("rome");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        assertEquals("Capital of Rome?", Quasatro.read(rome).getQcm(0).getQuestion().getLabel());
        assertTrue(new File(workspace, "history.qcm").exists());
        assertNotNull(rename.getNoteView().getError());
    }

    @Test
    public void aQuizThatCannotBeDeletedIsReported() throws Exception {
        File gone = new File(workspace, "gone.qcm");
        QcmFile file = QuasatroApp.getUserEngine().readPackageUri(quiz(gone, "Gone"));
        assertTrue(gone.delete());
        PackageDeleteDialog dialog = PackageDeleteDialog.newInstanceFor(home, file);
        idle(500);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1000);
        boolean reported = false;
        for (Object fragment : home.getSupportFragmentManager().getFragments())
            if (fragment instanceof MessageDialog && fragment != dialog && ((MessageDialog) fragment).getMessageView() != null
                    && ((MessageDialog) fragment).getMessageView().getText().toString().startsWith("Delete error message"))
                reported = true;
        assertTrue(reported);
    }

    @Test
    public void aQuizImportedFromOutsideLandsInTheWorkspace() throws Exception {
        File outside = new File(Environment.getExternalStorageDirectory(), "Download/shared.qcm");
        outside.getParentFile().mkdirs();
        QcmFile shared = Quasatro.read(quiz(outside, "Shared"));
        String destination = "file://" + new File(workspace, "shared.qcm").getAbsolutePath();
        QuasatroApp.getContentResolverEngine().newImportTaskWithCallback(shared, destination, false, null);
        idle(2000);
        assertEquals("Capital of Shared?", Quasatro.read(destination).getQcm(0).getQuestion().getLabel());
        assertTrue(outside.exists());
        assertEquals(1, count(listedTitles(), "Shared"));
    }

    QcmFile exported(QcmFile file) throws Exception {
        File build = new File(FileCache.fromName(home, "builds").getDirectory(), file.getName().endsWith(".qcm") ? file.getName() : file.getName() + ".qcm");
        build.delete();
        QcmDialogs.showExportDialog(home, file, null);
        idle(2000);
        QcmExportDialog dialog = (QcmExportDialog) home.getSupportFragmentManager().findFragmentByTag("QDialog");
        assertNotNull("the export dialog shows once the file is valid", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        assertTrue(build.exists());
        return Quasatro.read("file://" + build.getAbsolutePath());
    }

    @Test
    public void theDemoAndACompleteProjectExportToAQcmThatReadsBack() throws Exception {
        User user = new User();
        user.setName("Vallejo");
        QuasatroApp.saveUser(user);
        QcmFile demo = null;
        for (Object item : page.adapter.getItems())
            if ("d9f890ee-677e-4d72-895d-f84813d5e150".equals(((QPackage) item).getSummary().getId()))
                demo = (QcmFile) item;
        assertNotNull(demo);
        assertEquals("Which planet is closest to the Sun?", exported(demo).getQcm(0).getQuestion().getLabel());

        QcmFile project = Quasatro.read(quiz(new File(workspace, "peru.qcm"), "Peru"));
        project.getSummary().setDescription("Cities of Peru");
        project.getSummary().setSubject(new Subject("geography", "Geography"));
        project.getSummary().setKnowledgeLevel(new KnowledgeLevel("easy", "Easy", 1));
        project.getConfig().setRatingPolicyDefinition(SimpleRatingPolicy.createDefinitionAllOrNothing(1.0));
        project.save();
        assertEquals("Capital of Peru?", exported(project).getQcm(0).getQuestion().getLabel());
    }

    @Test
    public void theAuthorDialogShowsTheAuthorOfTheSummary() throws Exception {
        QcmFile file = Quasatro.read(quiz(new File(workspace, "lima.qcm"), "Lima"));
        Author author = new Author("author-1", "Garcilaso");
        file.getSummary().setAuthor(author);
        MessageDialog dialog = QcmDialogs.showContributorsDialog(page, null, file);
        idle(500);
        TextView message = dialog.getMessageView();
        assertTrue(message.getText().toString(), message.getText().toString().contains("Garcilaso"));
        assertTrue(message.isShown());
        assertTrue(message.getHeight() > 0);
    }
}
