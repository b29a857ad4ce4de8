/*
 * Turns the positive button into a two-step import. The first press opens the system document
 * picker instead of closing the dialog. The picked document is then copied byte for byte into the
 * destination, and the callback gets a FileInputStream on that file. The dialog closes with a
 * positive result only after a successful copy and callback. A failure shows a toast and leaves
 * the dialog open, so the user can browse again.
 */
package filepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.quasatro.core.interfaces.Callback;
import com.solrozo.qcm.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.dialog.MessageDialog;

/**
 * Lets the user pick a document with the system picker and copies it into the given file. The
 * callback then gets a stream on that file, and the dialog closes as if its positive button had
 * been pressed; the negative button closes it with no import.
 */
public class FileImportDialog extends MessageDialog {
    /**
     * Lets onActivityResult recognise the picker's result.
     */
    static final int REQUEST_CODE_PICK = 0x1f1;

    Callback<InputStream> callback;
    File destination;

    public static FileImportDialog create(Context context, Callback<InputStream> callback, File destination) {
        FileImportDialog dialog = new FileImportDialog();
        dialog.callback = callback;
        dialog.destination = destination;
        dialog.setTitle3(context.getString(R.string.choose_file));
        dialog.setPositiveText(context.getString(R.string.action_browse));
        dialog.setNegativeText(context.getString(R.string.cancel));
        return dialog;
    }

    @Override
    public void performButtonClick(int which, boolean applyAction) {
        // Non-positive clicks, and positive clicks that don't apply the action, keep the base
        // behaviour; only an applying positive click is intercepted.
        if (which != DialogInterface.BUTTON_POSITIVE || !applyAction) {
            super.performButtonClick(which, applyAction);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        try {
            // With no picker app installed, the toast appears and the dialog stays open.
            startActivityForResult(intent, REQUEST_CODE_PICK);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(), R.string.message_no_file_explorer_found, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of other requests, cancelled picks and results without a URI are ignored, and
        // the dialog stays open.
        if (requestCode != REQUEST_CODE_PICK || resultCode != Activity.RESULT_OK || data == null || data.getData() == null)
            return;
        try {
            copy(requireContext(), data.getData(), destination);
            if (callback != null)
                callback.onComplete(new FileInputStream(destination));
            dismissWithResult(DialogInterface.BUTTON_POSITIVE);
        } catch (Exception e) {
            // A failure in the copy or in the callback lands here, and any partly written
            // destination file is left in place.
            e.printStackTrace();
            Toast.makeText(requireContext(), R.string.mesg_file_picker_failed, Toast.LENGTH_LONG).show();
        }
    }

    static void copy(Context context, Uri source, File destination) throws Exception {
        File parent = destination.getParentFile();
        // The result of mkdirs is ignored; if the directory still can't be created, opening the
        // output stream fails instead.
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try (InputStream in = context.getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            // openInputStream may return null, which is turned into an exception so callers report
            // it like any other failure; by then the output file has already been created.
            if (in == null)
                throw new java.io.FileNotFoundException(source.toString());
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);
        }
    }
}
