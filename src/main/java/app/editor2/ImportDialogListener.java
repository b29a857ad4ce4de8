/*
 * Handles the buttons of the import unlock dialog. The positive button loads premium items for the
 * recorded violations; when loading reports status 255 the returned purchase dialog gets a cancel
 * listener, otherwise a toast is shown and the unlock dialog reappears. Cancelling the purchase
 * dialog shows a toast and brings back the unlock dialog with its listeners replaced.
 */
package app.editor2;

import promise.Promise;

import app.dialog.MessageDialog;
import app.premium.PremiumDialogs;
import res.R;

import android.content.DialogInterface;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.utils.QcmCertificateUtils;

class ImportDialogListener implements MessageDialog.ButtonListener {


    final QcmCertificateUtils.ValidationException violation;
    final EditorPremiumManager.QcmImportHandler handler;

    ImportDialogListener(EditorPremiumManager.QcmImportHandler handler, QcmCertificateUtils.ValidationException violation) {
        this.handler = handler;
        this.violation = violation;
    }

    @Override
    public void onClick( final MessageDialog dialog, int which) {
        // Only the positive code -1 acts; other buttons just close the dialog.
        if (which == -1) {
            PremiumDialogs.loadPremiumItems(handler.activity, violation).onComplete((result) -> onPremiumItemsLoaded(dialog, (Promise.PromiseResult) result));
        }

    }

    private void onDialogChoice(MessageDialog messageDialog, MessageDialog dialog, MessageDialog clickedDialog, int which) {
        if (which == -1) {
            messageDialog.showIn(handler.activity);

        } else {
           onClick(dialog, which);
        }
    }

     private void onPremiumItemsLoaded(MessageDialog dialog, Promise.PromiseResult result) {
        // Status 255 is the only status treated as carrying a purchase dialog.
        if (result.getStatus() == 255) {
            MessageDialog messageDialog = (MessageDialog) result.getResult();
            messageDialog.setCanceledOnTouchOutside2(false)
                    .addCancelListener((dialog1) -> {

                        showErrorAndReset(dialog, messageDialog,dialog1);
                    });
        } else {
            ToastHelper.makeToastFromResource(handler.activity, R.string.premium_items_unavailable, Toast.LENGTH_SHORT).show();
            dialog.showIn(handler.activity);

        }
    }

    private void showErrorAndReset(MessageDialog dialog, MessageDialog dialog1, DialogInterface dialog2) {
        ToastHelper.makeToastFromResource(handler.activity, R.string.premium_purchase_canceled, Toast.LENGTH_SHORT).show();

        // Existing listeners are drained so only onDialogChoice runs: positive reshows the
        // purchase dialog, other buttons fall back to onClick.
        dialog.drainClickListeners();
        dialog.addClickListener((messageDialog1, which1) -> onDialogChoice(dialog1, dialog, messageDialog1, which1));
        dialog.showIn(handler.activity);
    }
}
