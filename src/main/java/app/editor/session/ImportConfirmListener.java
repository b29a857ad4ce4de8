/*
 * Handles the answer to the paid-import confirmation opened by EditorSessionController.onEvent. On
 * the positive button it logs the import result and validation error carried in the event
 * arguments. If the session can still afford the import price, it runs the import and chains
 * ImportSavedListener for the saved result. Otherwise it opens the feature dialog with the price
 * and the current balance. Other buttons do nothing.
 */
package app.editor.session;

import app.callback.Callback2;

import app.util.QcmValidator;

import android.content.DialogInterface;

import com.android.quasatro.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.solrozo.qcm.engines.QcmMaker;

import app.premium.PremiumDialogs;

import app.events2.Arguments;

class ImportConfirmListener implements Callback2 {

    final EditorSessionController owner;
    final Arguments args;
    final int importCount;
    final EditorActivity activity;
    final Runnable refreshTask;

    ImportConfirmListener(EditorSessionController owner, Arguments args, int count, EditorActivity activity, Runnable refreshTask) {
        this.owner = owner;
        this.args = args;
        this.importCount = count;
        this.activity = activity;
        this.refreshTask = refreshTask;
    }

    @Override
    public void onComplete(Object o) {
        onImportConfirmed((Integer) o);
    }

    public void onImportConfirmed(Integer papam) {
        if (papam == DialogInterface.BUTTON_POSITIVE) {
            ImportResult result = (ImportResult) args.getVariable(0);
            QcmValidator.ValidationException error = (QcmValidator.ValidationException) args.getVariable(1);
            QcmMaker.getAnalytics().logImportResult(result, error);

                // Affordability is checked when the user confirms, not when the dialog opened.
                if (owner.canAfford(importCount)) {
                    activity.importResult(result).then(new ImportSavedListener(this, result));
                } else {
                    PremiumDialogs.showFeatureDialogSwitched(activity, "q_and_a_import", null, importCount, (int) owner.getBalance(), null);
                }

        }
    }
}
