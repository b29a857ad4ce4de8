/*
 * Checks that the document the user picked is the one the permission dialog asked for, by
 * comparing it with the owner's URI. A match logs the grant and runs GrantSuccessRunnable with the
 * picked result. A mismatch shows a wrong-file dialog whose buttons go to WrongFileClickListener,
 * which either re-picks through the owner's positive listener or proceeds with the same grant
 * action. Cancelling that dialog logs the wrong pick.
 */
package app.dialogs;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.fragment.app.FragmentActivity;

import app.callback.Callback2;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.util.FileUtils2;
import app.util.Triplet;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

import java.util.Objects;

class FileAccessCheckCallback implements Callback2 {
    final PermissionDialogClickListener owner;
    final MessageDialog dialog;
    final String fileName;
    final int which;

    FileAccessCheckCallback(PermissionDialogClickListener owner, MessageDialog dialog, String fileName, int which) {
        this.owner = owner;
        this.dialog = dialog;
        this.fileName = fileName;
        this.which = which;
    }

    private static void logWrongFilePicked(QcmFile file, FragmentActivity host, DialogInterface di) {
        QcmMaker.getAnalytics().logFileAction(file, "edit_wrong_file_picked_4", host.getClass().getSimpleName());
    }

    /**
     * The picked URI is result.first. The dialog that started the pick is dismissed first, if it
     * is still shown.
     */
    public void verifyPickedFile(Triplet result) {
        if (dialog != null && dialog.isShown())
            dialog.dismiss();
        String documentIdSource = DocumentsContract.getDocumentId(owner.uri);
        String documentIdTarget = DocumentsContract.getDocumentId((Uri) result.first);
        // Downloads documents are compared by display name and size
        if (FileUtils2.isDownloadsDocument(owner.uri)) {
            ContentResolver resolver = owner.host.getContentResolver();
            // Display name and size are joined, so a file quiz.qcm of 2048 bytes gives
            // quiz.qcm2048. If a query returns no row, that side keeps its document ID.
            Cursor cursor = resolver.query(owner.uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor.moveToFirst()) {
                documentIdSource = cursor.getString(0) + cursor.getString(1);
            }
            cursor.close();
            cursor = resolver.query((Uri) result.first, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null);
            if (cursor.moveToFirst()) {
                documentIdTarget = cursor.getString(0) + cursor.getString(1);
            }
            cursor.close();
        }
        // Objects.equals counts two null IDs as equal and a single null as a mismatch.
        boolean isValid = Objects.equals(documentIdSource, documentIdTarget);
        // Built before the branch so that the wrong-file dialog's ignore button can run the same
        // grant as a match does.
        final Runnable grantAction = new GrantSuccessRunnable(this, result);
        if (isValid) {
            QcmMaker.getAnalytics().logFileAction(owner.file, "edit_grant_target_file_access", owner.host.getClass().getSimpleName());
            grantAction.run();
        } else {

            // The message is the wrong-file text, then the expected file name, a blank line and a
            // hint.
            String obviousMessage = owner.host.getString(ResourceIds.wrongFileMessage) + " " + owner.host.getString(ResourceIds.wrongFileExpectedMessage, fileName);
            obviousMessage = obviousMessage + "\n\n";
            obviousMessage = obviousMessage + owner.host.getString(ResourceIds.wrongFileHint);

            MessageDialog wrongDialog = DialogHelper.buildDialog(
                    owner.host,
                    LayoutIds.dialogWrongFile,
                    owner.host.getString(ResourceIds.wrongFileTitle),
                    obviousMessage,
                    new String[]{owner.host.getString(ResourceIds.pickAgainButton), owner.host.getString(ResourceIds.ignoreButton)},
                    new WrongFileClickListener(this, grantAction)
            );
            QcmFile qcmFile = owner.file;
            FragmentActivity activity = owner.host;
            wrongDialog.addCancelListener(di -> logWrongFilePicked(qcmFile, activity, di));
        }
    }

    @Override
    public void onComplete(Object result) {
        verifyPickedFile((Triplet) result);
    }
}
