/*
 * Checks whether the trial's clock state can be trusted and, when it can't, walks the user through
 * a warning dialog before reporting an integer state to a CompletionListener. checkUp is the entry
 * point: it reads the state from the TrialManager singleton and either reports it at once or opens
 * the warning dialog. From that dialog the user can open the system date settings, retry, or
 * continue anyway. Retrying goes through retryCheckup, which insists on a network connection,
 * synchronizes the TrialManager and then calls checkUp again, so the dialog can reappear until the
 * state is no longer positive.
 */
package com.solrozo.qcm.billing.utils;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.Promise;
import com.android.quasatro.core.utils.ProcessPromise;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.uis.dialogs.ProgressDialog;
import com.solrozo.qcm.R;
import com.solrozo.qcm.billing.TrialManager;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.Analytics;
import com.solrozo.qcm.utils.ToolKit;

public class TrialIntegrityChecker {

    /**
     * Passed to the callback when the user chooses to open the system date settings; it is not a
     * value that checkUp reads from the TrialManager.
     */
    public static final int CLOCK_STATE_REQUEST_AJUSTMENT = -2;

    /**
     * Without a network connection, this offers Retry/Close instead of syncing. Retry calls this
     * method again, and Close goes back to the clock warning. With a connection, it syncs and then
     * restarts the whole check through checkUp.
     */
    private static void retryCheckup(final FragmentActivity activity, final TrialManager trialManager, final int clockTrustyState, final CompletionListener<Integer> callback) {
        if (!ToolKit.isNetworkConnected(activity)) {

            DialogFactory.showMessage(activity, R.drawable.ic_action_white_wifi_signal, activity.getString(R.string.title_error_internet_required), activity.getString(R.string.message_error_internet_required),
                    new String[]{activity.getString(R.string.action_retry), activity.getString(R.string.action_close)},
                    new Dialog.EventClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int which) {
                            // This can loop for as long as the device stays offline and the user
                            // keeps pressing Retry. Each loop opens a new message dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                retryCheckup(activity, trialManager, clockTrustyState, callback);
                            } else
                                showTrialCorruptedWarningDialog(activity, trialManager, clockTrustyState, callback);
                        }
                    });

        } else {
            final ProgressDialog progressDialog = ProgressDialog.show(activity, activity.getString(R.string.message_pls_wait));
            progressDialog.setDismissOnActivityPaused(true);
            // The callback ignores the sync output. Whatever the outcome, the progress dialog is
            // closed and the clock state is read again.
            new ProcessPromise<TrialManager.Info>(trialManager.synchronize()).finish(new Promise.PromiseCallback<Promise.Output<TrialManager.Info>>() {
                @Override
                public void onPromise(Promise.Output<TrialManager.Info> output) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    // Calls checkUp again rather than passing on the old clockTrustyState, so the
                    // callback gets whatever state the manager holds after the sync.
                    checkUp(activity, callback);
                }
            });

        }
    }

    /**
     * Shows the clock warning, and every button ends in a different outcome. The Adjust button
     * reports CLOCK_STATE_REQUEST_AJUSTMENT, Retry goes through retryCheckup, and any other button
     * reports clockTrustyState. Returns the dialog, or null if DialogFactory gave none.
     */
    private static Dialog showTrialCorruptedWarningDialog(@NonNull final FragmentActivity activity, @Nullable final TrialManager trialManager, final int clockTrustyState, @Nullable final CompletionListener<Integer> callback) {

        final Analytics analytics = Analytics.getInstance(activity);
        // Bit 2 of the state picks the sub-message. For example, state 3 gives 3 & 2 = 2, so the
        // "date not good" text is used, while state 1 gives 0, so the "altered to pass" text is
        // used. The -1 passed when the manager is uninitialized has every bit set and also picks
        // "date not good".
        String message = activity.getString(R.string.message_dialog_clock_not_trusty, activity.getString((clockTrustyState & 2) == 2 ? R.string.sub_message_date_not_good : R.string.sub_message_date_altered_to_pass));
        // With no TrialManager, the middle (retry) label is null, since retryCheckup would need a
        // manager to synchronize.
        String[] choices = trialManager != null ? new String[]{
                activity.getString(R.string.action_adjust_date),
                activity.getString(R.string.action_retry),
                activity.getString(R.string.action_continue)
        } : new String[]{
                activity.getString(R.string.action_adjust_date),
                null,
                activity.getString(R.string.action_continue)
        };
        final Dialog dlg = DialogFactory.showMessage(activity, R.drawable.ic_action_white_clock, activity.getString(R.string.title_dialog_clock_not_trusty), message, choices, new Dialog.EventClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                    if (callback != null)
                        callback.onComplete(CLOCK_STATE_REQUEST_AJUSTMENT);
                } else if (which == DialogInterface.BUTTON_NEGATIVE)
                    retryCheckup(activity, trialManager, clockTrustyState, callback);
                else {
                    // Any button other than positive or negative (the continue choice) lets the
                    // caller go on, passing the untrusted state through unchanged.
                    Toast.makeText(activity, R.string.message_warning_trial_not_found, Toast.LENGTH_LONG).show();
                    if (callback != null)
                        callback.onComplete(clockTrustyState);
                }

                // The event name joins the state with the absolute value of which. For example,
                // state 1 with BUTTON_NEUTRAL (-3) logs "clock_corrupted_13".
                analytics.logSystemEvent("clock_corrupted_" + clockTrustyState + (which < 0 ? -which : which));
            }
        });
        if (dlg != null) {
            dlg.setDismissOnActivityPaused(true);
            dlg.setLockScreenOrientationEnable(true);
            // A cancel shows the toast and logs suffix "4", but it never calls the callback.
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(activity, R.string.message_warning_trial_not_found, Toast.LENGTH_LONG).show();
                    analytics.logSystemEvent("clock_corrupted_" + clockTrustyState + "4");
                }
            });
        }

        // Set every time the warning is built, before any button is pressed.
        analytics.setUserProperty("licence_hacker", "true");
        return dlg;
    }

    /**
     * Returns true and reports the state only when the manager exists and its state is 0 or below.
     * Otherwise it opens the warning dialog, returns false, and the callback fires later from the
     * dialog, if at all.
     */
    public static boolean checkUp(final FragmentActivity activity, final CompletionListener<Integer> callback) {

        // Integrity Checker
        TrialManager trialManager = TrialManager.isInitialized() ? TrialManager.getInstance() : null;
        if (trialManager == null) {
            // -1 marks that no TrialManager has been initialized.
            showTrialCorruptedWarningDialog(activity, null, -1, callback);
            return false;
        }

        int state = trialManager.getClockTrustyState();

        if (state > 0) {
            showTrialCorruptedWarningDialog(activity, trialManager, state, callback);
            return false;
        }

        // A null callback is allowed, and then the boolean return is the only result.
        if (callback != null)
            callback.onComplete(state);

        return true;
    }

}
