package app.zalmerel;

import static app.zalmerel.StartToHomeTest.idleUntil;
import static app.zalmerel.WorkspaceFilesTest.quiz;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.MenuAdapter;
import app.dialog.MessageDialog;
import app.dialogs.ProjectViewerMoreOptionsDialog;
import app.dialogs.WorkspaceMenuBottomSheetDialog;
import app.util.DocumentFileUtils;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.engines.QcmMaker;

import host.ExternalStorageDocuments;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Quizzes of a folder granted through the home's workspace sheet, handled through the home's row menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class GrantedFolderTest {
    HomeActivity home;
    PackageListFragment page;
    File granted;
    PreviewerActivity previewer;

    @Before
    public void grantAFolderOnTheHome() throws Exception {
        ExternalStorageDocuments.install();
        granted = new File(Environment.getExternalStorageDirectory(), "Quizzes");
        granted.mkdirs();
        quiz(file("Capitals.qcm"), "World capitals");
        home = Robolectric.buildActivity(HomeActivity.class, new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        page = (PackageListFragment) home.getFragment(0);
        idleUntil(() -> page.loadingPromise != null && !page.loadingPromise.isRunning());
        WorkspaceMenuBottomSheetDialog sheet = WorkspaceMenuBottomSheetDialog.open(home, null);
        idleUntil(() -> sheet.getContext() != null);
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Quizzes");
        sheet.onActivityResult(24, Activity.RESULT_OK, new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        idleUntil(() -> QcmMaker.getDataStorage().getWorkspaceUris().contains(tree));
    }

    File file(String name) {
        return new File(granted, name);
    }

    String titleOf(String name) throws Exception {
        return Quasatro.read("file://" + file(name).getAbsolutePath()).getTitle();
    }

    QPackage listed(String title) throws InterruptedException {
        Object before = page.loadingPromise;
        page.onRefresh();
        idleUntil(() -> page.loadingPromise != before && !page.loadingPromise.isRunning());
        WorkspaceFilesTest.idle(500);
        for (Object item : page.adapter.getItems())
            if (title.equals(((QPackage) item).getSummary().getTitle()))
                return (QPackage) item;
        return null;
    }

    // The showing dialog of that tag, or of that title.
    @SuppressWarnings("unchecked")
    static <T extends MessageDialog> T shown(FragmentActivity activity, String tagOrTitle) throws InterruptedException {
        MessageDialog[] shown = new MessageDialog[1];
        idleUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments())
                if (f instanceof MessageDialog && ((MessageDialog) f).isShowing() && (tagOrTitle.equals(f.getTag())
                        || tagOrTitle.contentEquals(((MessageDialog) f).getTitleView().getText())))
                    shown[0] = (MessageDialog) f;
            return shown[0] != null;
        });
        return (T) shown[0];
    }

    // The row's item menu, opened on the list (the row has no view of its own for it yet).
    MessageDialog fromItemMenu(String title, int item, String tagOrTitle) throws InterruptedException {
        QPackage qPackage = listed(title);
        assertNotNull(title, qPackage);
        page.createItemMenu(home.findViewById(R.id.root_view), qPackage).getMenu().performIdentifierAction(item, 0);
        return tagOrTitle == null ? null : shown(home, tagOrTitle);
    }

    // The app's toasts carry their text in their own view.
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null || ShadowToast.getTextOfLatestToast() != null)
            return ShadowToast.getTextOfLatestToast();
        return ((TextView) ((ViewGroup) toast.getView()).getChildAt(0)).getText().toString();
    }

    static void clickAndAwaitToast(MessageDialog dialog) throws InterruptedException {
        int toasts = ShadowToast.shownToastCount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > toasts);
    }

    void rename(boolean fileToo) throws Exception {
        MessageDialog rename = fromItemMenu("World capitals", R.id.menu_item_rename, "QDialog");
        rename.getCheckBox().setChecked(fileToo);
        rename.getInputView().setText("Capitals of the world");
        clickAndAwaitToast(rename);
        assertEquals(home.getString(R.string.text_quizRenamed) + "...", latestToast());
    }

    @Test
    public void renameWithTheBoxUntickedChangesTheTitle() throws Exception {
        rename(false);
        assertNotNull(listed("Capitals of the world"));
        assertEquals("Capitals of the world", titleOf("Capitals.qcm"));
    }

    @Test
    public void renameWithTheBoxTickedChangesTheTitleAndTheFile() throws Exception {
        rename(true);
        assertNotNull(listed("Capitals of the world"));
        assertFalse(file("Capitals.qcm").exists());
        assertEquals("Capitals of the world", titleOf("Capitals of the world.qcm"));
    }

    @Test
    public void protectStoresThePasswordThatPlayThenAsksFor() throws Exception {
        fromItemMenu("World capitals", R.id.menu_item_open_project, null);
        ProjectViewerActivity viewer = Robolectric.buildActivity(ProjectViewerActivity.class, HomeAndPreviewerTest.startedActivity()).setup().get();
        idleUntil(() -> viewer.getQcmFile() != null);
        viewer.findViewById(R.id.moreRow).performClick();
        idleUntil(() -> viewer.getSupportFragmentManager().findFragmentByTag("ProjectViewerMoreOptionBottomSheetDialog") != null);
        ProjectViewerMoreOptionsDialog options = (ProjectViewerMoreOptionsDialog) viewer.getSupportFragmentManager().findFragmentByTag("ProjectViewerMoreOptionBottomSheetDialog");
        RecyclerView rows = (RecyclerView) options.getView();
        int row = ((MenuAdapter) rows.getAdapter()).indexOfItem(options.findMenuItem(R.id.action_protect));
        idleUntil(() -> rows.findViewHolderForAdapterPosition(row) != null);
        ((MenuAdapter.MenuViewHolder) rows.findViewHolderForAdapterPosition(row)).getActionView().performClick();
        MessageDialog protect = shown(viewer, "choice");
        protect.getInputView().setText("s3cret");
        protect.getCheckBox().setChecked(true);
        clickAndAwaitToast(protect);
        assertEquals(viewer.getString(R.string.message_protection_updated), latestToast());
        assertTrue(Quasatro.isEncryptionProtected(Quasatro.read("file://" + file("Capitals.qcm").getAbsolutePath())));

        // The row's play button asks for the password and starts the player with it.
        assertNotNull(listed("World capitals"));
        int position = 0;
        while (!"World capitals".equals(((QPackage) page.adapter.getItems().get(position)).getSummary().getTitle()))
            position++;
        int at = position;
        RecyclerView list = home.findViewById(R.id.root_view);
        idleUntil(() -> list.findViewHolderForAdapterPosition(at) != null);
        list.findViewHolderForAdapterPosition(at).itemView.findViewById(R.id.buttonAction).performClick();
        MessageDialog unlock = shown(home, "unlock_password_dialog");
        unlock.getInputView().setText("s3cret");
        unlock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent player = HomeAndPreviewerTest.startedActivity();
        assertEquals(ExerciseActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("s3cret", player.getStringExtra("userPassword"));
    }

    @Test
    public void findFileGivesTheFoldersDocumentWithoutMakingAnother() {
        Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Quizzes");
        int files = granted.list().length;
        Uri found = DocumentFileUtils.findFile(home, DocumentsContract.buildDocumentUriUsingTree(tree, "primary:Quizzes/Capitals.qcm")).getUri();
        assertEquals("primary:Quizzes/Capitals.qcm", DocumentsContract.getDocumentId(found));
        assertEquals(files, granted.list().length);
    }

    @Test
    public void deleteAsksAndRemovesTheDocument() throws Exception {
        MessageDialog delete = fromItemMenu("World capitals", R.id.menu_item_delete, "QDialog");
        assertTrue(delete.getMessageView().getText().toString().contains("Capitals"));
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !file("Capitals.qcm").exists());
        assertFalse(file("Capitals.qcm").exists());
        assertNull(listed("World capitals"));
    }

    @Test
    public void theShareNoticeClosesAfterItsButton() throws Exception {
        MessageDialog notice = fromItemMenu("World capitals", R.id.menu_item_share, home.getString(R.string.shareDialogTitle));
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !notice.isShowing());
        assertFalse(notice.isShowing());
    }

    // A quiz of the Download folder opened with ACTION_VIEW; the previewer's toolbar import opens the copy dialog.
    MessageDialog importFromDownload(String title) throws Exception {
        File download = new File(Environment.getExternalStorageDirectory(), "Download/" + title + ".qcm");
        download.getParentFile().mkdirs();
        quiz(download, title);
        Uri document = DocumentsContract.buildDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:Download/" + title + ".qcm");
        Robolectric.buildActivity(UriRoutingActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(document, "application/octet-stream")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).setClass(home, UriRoutingActivity.class)).create();
        previewer = Robolectric.buildActivity(PreviewerActivity.class, HomeAndPreviewerTest.startedActivity()).setup().get();
        TextView shownTitle = previewer.findViewById(R.id.title);
        idleUntil(() -> shownTitle.getText().length() > 0);
        shadowOf(previewer).clickMenuItem(R.id.actionImport);
        return shown(previewer, "QDialog");
    }

    @Test
    public void anImportFromDownloadLandsToastsAndOffersThePreview() throws Exception {
        MessageDialog copy = importFromDownload("Rivers");
        assertEquals("Rivers", copy.getInputText());
        clickAndAwaitToast(copy);
        assertEquals(previewer.getString(R.string.messageCopied) + "...", latestToast());
        assertEquals("Rivers", titleOf("Rivers.qcm"));
        assertNotNull(shown(previewer, previewer.getString(R.string.packageImportedTitle)));
    }

    @Test
    public void anImportOntoAnExistingNameKeepsTheDialogOpenWithAnError() throws Exception {
        quiz(file("Rivers.qcm"), "Rivers of the granted folder");
        MessageDialog copy = importFromDownload("Rivers");
        copy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(previewer.getString(R.string.errorFileExists), copy.getInputView().getError().toString());
        assertTrue(copy.isShowing());
        assertEquals("Rivers of the granted folder", titleOf("Rivers.qcm"));
    }
}
