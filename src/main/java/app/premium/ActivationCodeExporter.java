/*
 * Turns a list of generated activation codes into a PDF document that the user picks, and guides
 * them through saving it. showExportConfirm opens the entry dialog, and its save button leads to
 * saveCodesToFile. That method picks a default folder, asks for a target document and passes the
 * resulting Uri to exportCodes. exportCodes shows a progress dialog while buildCodesPdf fills an
 * HTML template on a task. On success it offers to open the file or browse to it; on failure it
 * offers a retry, which runs exportCodes again with the same Uri and list.
 */
package app.premium;

import common.Dimens;

import promise.Promise;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;

import app.engine.WorkspaceStorage;

import app.events2.LinkHandler;

import resources.Dimensions;
import resources.Drawables;
import resources.RawResources;
import resources.Strings;

import app.util.PermissionUtils;
import app.util.TaskPromise;
import app.util.Triplet;

import export.ExportTask;

import tasks.Task;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.util2.StreamUtils;
import app.util2.StringUtils2;

import io.ContentWriter;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager;
import com.solrozo.qcm.monetizations.app.engines.LicenceStoreManager;
import com.solrozo.qcm.utils.UriHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public abstract class ActivationCodeExporter {
    /**
     * Reads the raw HTML template, appends one code-box div per code in list order, fills four
     * placeholders and writes the result to dataUri. Every element is cast to
     * ActivationCodeManager.ActivationCode. The list must hold at least one code, because the
     * start date comes from the first one and get(0) throws on an empty list.
     */
    static Promise buildCodesPdf(final FragmentActivity activity, final Uri dataUri, final List codesList) {
        return TaskPromise.runTaskNow(new ExportTask() {
            @Override
            protected void execute(Task.TaskContext taskContext) throws IOException {
                final ContentResolver contentResolver = activity.getContentResolver();
                String html = StreamUtils.readToString(activity.getResources().openRawResource(RawResources.activation_codes_template));
                OutputStream out = contentResolver.openOutputStream(dataUri);
                String variable = "";
                long created_at = 0L;

                for (Object codeObj : codesList) {
                    ActivationCodeManager.ActivationCode code = (ActivationCodeManager.ActivationCode) codeObj;
                    variable += "<div class=\"code-box\">" + code.getValue() + "</div>";
                }

                final SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy/MM/dd");
                // The offset 31536000000 is 365 × 86,400,000 ms. A first code created at time t
                // gets t plus that offset as its expiry, formatted as year/month/day like the
                // start date.
                created_at = ((ActivationCodeManager.ActivationCode) codesList.get(0)).getCreatedAt();
                // The licence expires 365 days after the first code was created.
                ContentWriter.write(html.replace("${activation_codes_count}", "" + codesList.size())
                        .replace("${activation_code_divs}", variable)
                        .replace("${activation_code_starting_date}", dateFormatter.format(created_at))
                        .replace("${activation_code_licence_expiration_date}", dateFormatter.format(created_at + 31536000000L)), out);
                // The stream is closed after the single write. complete() then settles the promise
                // that exportCodes listens to.
                out.close();
                complete();
            }
        });
    }

    /**
     * If no viewer can be opened, a short toast appears and the containing folder is opened
     * instead, so the user still reaches the file.
     */
    private static void openPdf(FragmentActivity activity, Uri uri) {
        try {
            UriHelper.openViewIntent(activity, uri);
        } catch (Exception e) {
            Toast.makeText(activity, "Error while opening the file", Toast.LENGTH_SHORT).show();
            UriHelper.openContainingFolder(activity, uri);
        }
    }

    /**
     * Only opens the folder that holds the file.
     */
    private static void shareFile(FragmentActivity activity, Uri uri) {
        UriHelper.openContainingFolder(activity, uri);
    }

    /**
     * Positive runs the open action and negative runs the folder action; any other button value,
     * such as the close button, runs nothing.
     */
    private static void dispatchChoice(Runnable openRunnable, Runnable openContainingRunnable, MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            openRunnable.run();
        else if (which == DialogInterface.BUTTON_NEGATIVE)
            openContainingRunnable.run();
    }

    /**
     * Links in the dialog message are dispatched by their third argument: "#open" and "#browse"
     * mirror the two buttons, and any other link is ignored.
     */
    private static void dispatchSheetAction(Runnable openRunnable, Runnable browseRunnable, String s, LinkHandler.LinkInfo linkInfo, String s2) {
        switch (s2) {
            case "#open":
                openRunnable.run();
                break;
            case "#browse":
                browseRunnable.run();
                break;
        }
    }

    private static void showOpenOrShareDialog(FragmentActivity activity, Uri uri, Void aVoid) {
        // Pending codes in the licence store are cleared only after a successful write, and only
        // when the store is initialized.
        if (LicenceStoreManager.isInitialized())
            LicenceStoreManager.getInstance3().clearPendingCodes();

        Runnable run1 = () -> openPdf(activity, uri);
        Runnable run2 = () -> shareFile(activity, uri);

        // The message shows the resolved path of the written file. Buttons stack automatically,
        // and the dialog cannot be cancelled, so it is left through a button.
        DialogHelper.buildDialog(activity, Drawables.ic_export_done, activity.getString(Strings.export_done_title), activity.getString(Strings.export_done_message, UriHelper.getResolvedPath(activity, uri)),
                        new String[]{activity.getString(Strings.action_open), activity.getString(Strings.action_browse), activity.getString(Strings.action_close)},
                        (dialog, which) -> dispatchChoice(run1, run2, dialog, which))
                .setMessageTextSize(activity.getResources().getDimension(Dimensions.message_text_size_small))
                .setLinkListener((s, linkInfo, s2) -> dispatchSheetAction(run1, run2, s, linkInfo, s2))
                .setAutoStackButtons(true).disableCancelable();
    }

    private static void onRetryChoice(FragmentActivity activity, Uri dataUri, List codesList, MessageDialog dialog, int which) {
        // Only the positive (retry) choice restarts the export, with a new progress dialog, the
        // same Uri and the same codes. Pending codes stay uncleared until a write succeeds.
        if (which == DialogInterface.BUTTON_POSITIVE)
            exportCodes(activity, dataUri, codesList);
    }

    private static void showExportError(FragmentActivity activity, Uri uri, List codesList, Throwable error) {
        DialogHelper.buildDialog(activity, Drawables.ic_export_failed, activity.getString(Strings.export_failed_title), activity.getString(Strings.export_failed_message),
                new String[]{activity.getString(Strings.action_retry), activity.getString(Strings.action_cancel)}, (dialog, which) -> onRetryChoice(activity, uri, codesList, dialog, which));
    }

    private static void dismissProgress(ProgressDialogFragment dialogFragment, Promise.PromiseResult promiseResult) {
        dialogFragment.dismiss();
    }


    /**
     * triplet.first holds the Uri picked in the create-document dialog. When it is null, nothing
     * is exported and the triplet is only logged.
     */
    private static void handleGeneratedCodes(FragmentActivity activity, List codesList, Triplet triplet) {
        if (triplet.first != null)
            exportCodes(activity, (Uri) triplet.first, codesList);
        else
            Log.d("_handleGeneratedCodes", "what-happened:" + triplet);
    }

    private static void saveCodesToFile(FragmentActivity activity, List codesList, MessageDialog dialog, int which) {
        final WorkspaceStorage workspace = QcmMaker.getDataStorage();
        // The default starting location is the workspace root.
        Uri lastPickedUri = workspace.getWorkspaceUri();

        // With storage access, and an Activation-codes folder that exists or can be created, the
        // picker starts in that folder instead.
        if (PermissionUtils.checkStorageAccess(activity)) {
            File tempFolder = workspace.getChildFile("Activation-codes");

            if (tempFolder != null && (tempFolder.exists() || tempFolder.mkdirs()))
                lastPickedUri = workspace.getChildUriPath(tempFolder.getName());
        }
        // The proposed file name carries a timestamp down to the second, so repeated saves get
        // distinct names.
        DialogHelper.buildCreateDocumentDialog(activity, lastPickedUri, "quasatro_10_activation_code_"
                + (new SimpleDateFormat("yyyy_dd_MM_HH_mm_ss").format(new Date())) + ".pdf",
                "application/pdf", promiseResult -> handleGeneratedCodes(activity, codesList, (Triplet) promiseResult));
    }


    static Promise exportCodes(FragmentActivity activity, Uri uri, List codesList) {
        // The progress dialog is shown before the task starts and dismissed in onFinally, so it
        // closes on success and on error alike.
        ProgressDialogFragment dialogFragment = ProgressDialogFragment.show(activity, activity.getString(Strings.please_wait));

        return buildCodesPdf(activity, uri, codesList).onSuccess(promiseResult -> showOpenOrShareDialog(activity, uri, (Void) promiseResult))
                .onError(promiseResult -> showExportError(activity, uri, codesList, (Throwable) promiseResult))
                .onFinally(promiseResult -> dismissProgress(dialogFragment, (Promise.PromiseResult) promiseResult));
    }


    public static MessageDialog showExportConfirm(final FragmentActivity activity, List codesList) {
        // The code count is formatted with two digits. Two <br/> tags separate that sentence from
        // the save hint.
        String msg = activity.getString(Strings.activation_codes_generated_message, StringUtils2.formatTwoDigits(codesList.size())) + "<br/><br/>";
        msg += activity.getString(Strings.activation_codes_save_hint);
        // There is a single save button. The dialog is not cancelable and keeps the screen on, so
        // it can only be left through that button.
        MessageDialog dialog = DialogHelper.buildDialog(activity, Drawables.ic_activation_codes, activity.getString(Strings.activation_codes_title), msg, new String[]
                {activity.getString(Strings.action_save)}, (dialog1, which) -> saveCodesToFile(activity, codesList, dialog1, which)).clearAction().setForceStackButtons(true)
                .setKeepScreenOn3(true).disableCancelable();
        dialog.setImagePadding(activity.getResources().getDimensionPixelSize(Dimens.image_padding));

        // The justification mode is applied only on API level Q and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            dialog.setJustificationMode(3);

        return dialog;
    }
}
