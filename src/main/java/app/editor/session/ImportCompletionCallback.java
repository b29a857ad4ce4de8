/*
 * Handles the user's answer to the import credit-cost choice dialog. On the positive button it
 * logs the import result and checks the balance again against the fixed 15-credit cost. It then
 * either imports and schedules the spending runnable, or shows the feature purchase dialog with
 * the current balance.
 */
package app.editor.session;

import android.content.DialogInterface;

import app.callback.Callback2;
import app.events2.Arguments;
import app.events2.BatchResult;
import app.premium.PremiumDialogs;
import app.util.QcmValidator;

import com.android.quasatro.creator.entities.ImportResult;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;

class ImportCompletionCallback implements Callback2 {
    final ProjectMenuController controller;
    final Arguments args;
    final ProjectViewerActivity activity;
    final Runnable importer;

    ImportCompletionCallback(ProjectMenuController controller, Arguments arguments, ProjectViewerActivity activity, Runnable importer) {
        this.controller = controller;
        this.args = arguments;
        this.activity = activity;
        this.importer = importer;
    }

    /**
     * Posts the importer, which spends the 15 credits, through the controller 500 ms after the
     * import promise resolves.
     */
    private void runAfterDelay(Runnable importer, BatchResult result) {
        controller.postDelayed(importer, 500L);
    }

    public void onImportResult(Integer val) {
        // Any other button, such as decline, does nothing; arguments 0 and 1 are the import result
        // and validation exception carried by the completed-import event.
        if (val == DialogInterface.BUTTON_POSITIVE) {
            ImportResult result = args.getVariable(0);
            QcmValidator.ValidationException exception = args.getVariable(1);
            QcmMaker.getAnalytics().logImportResult(result, exception);
            if (controller.canAfford(15.0)) {
                activity.importFrom(result)
                        .then(given0 -> runAfterDelay(importer, (BatchResult) given0));
            } else {
                PremiumDialogs.showFeatureDialogSwitched(activity, "q_and_a_import", null, 15, (int) controller.getBalance(), null);
            }
        }
    }

    @Override
    public void onComplete(Object given0) {
        onImportResult((Integer) given0);
    }
}
