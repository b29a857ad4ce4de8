/*
 * Gates a flow on the trial manager's clock-tamper flags. It shows a warning dialog when tampering
 * is flagged or no trial manager exists. A clean check returns true and later hands the flags to
 * the callback on the main thread. Otherwise the warning lets the user open date settings
 * (callback gets -2), retry, or ignore (a toast, then the callback gets the flags). Retrying
 * re-prepares the manager and runs the whole check again. When UriHelper reports no ad
 * availability, it first loops through a retry-or-cancel dialog. Every button choice and a cancel
 * are logged to analytics.
 */
package com.solrozo.qcm.monetizations.core;

import app.callback.Callback2;
import promise.Promise;

import androidx.fragment.app.FragmentActivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;
import app.resid.LayoutIds;
import app.resid.ResourceIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.UriHelper;

public abstract class PurchaseDialogs {

    public static boolean showConfigurationDialog(final FragmentActivity activity, final Callback2<Integer> callback) {
        TrialManager licenseManager = Monetizer.getTrialManager();
        if (licenseManager == null) {
            // Without a manager the flags are -1. Since -1 & 2 equals 2, the warning shows the
            // "tampered too often" text.
            showClockWarning(activity, null, -1, callback);
            return false;
        }

        final int flags = licenseManager.getClockTamperFlags();
        // Only positive flags count as tampering; zero passes.
        if (flags > 0) {
            showClockWarning(activity, licenseManager, flags, callback);
            return false;
        }

        // The callback is posted, not run inline, so it fires after this method has returned true.
        QcmMaker.postOnMainThread(new Runnable() {

            @Override
            public void run() {
                if (callback != null) callback.onComplete(flags);
            }
        });
        return true;
    }

    private static void retryClockCheck(final FragmentActivity activity, final TrialManager manager, final int flags, final Callback2<Integer> callback) {
        if (UriHelper.isAdsAvailable(activity)) {
            final ProgressDialogFragment progress = ProgressDialogFragment.show(activity, activity.getString(ResourceIds.pleaseWait));
            progress.setDismissOnResume(true);

            // When prepareNow's promise completes, the progress dialog is dismissed if still
            // showing and the full check runs again. A retry can therefore end in either the
            // callback or another warning.
            manager.prepareNow().whenComplete(new Promise.PromiseCallback() {
                @Override
                public void onPromise(Object promiseResult) {
                    if (progress != null && progress.isShowingDialog()) {
                        progress.dismiss();
                    }
                    showConfigurationDialog(activity, callback);
                }
            });
        } else {
            DialogHelper.buildDialog(activity, LayoutIds.unavailableIcon, activity.getString(ResourceIds.unavailableTitle),
                    activity.getString(ResourceIds.unavailableMessage), new String[]{activity.getString(ResourceIds.retry),
                            activity.getString(ResourceIds.cancel)}, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            // Positive retries the check; any other button goes back to the clock
                            // warning.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                retryClockCheck(activity, manager, flags, callback);
                            } else {
                                showClockWarning(activity, manager, flags, callback);
                            }
                        }
                    });
        }
    }

    private static MessageDialog showClockWarning(final FragmentActivity activity,
                                                  final TrialManager manager,
                                                  final int flags,
                                                  final Callback2<Integer> callback) {

        final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
        String message = activity.getString(ResourceIds.clockWarningMessage,
                ((flags & 2) == 2) ? activity.getString(ResourceIds.clockTamperedTooOften) : activity.getString(ResourceIds.clockTampered));
        // With no manager the middle label is null, because a retry would need a manager to call
        // prepareNow on.
        MessageDialog dialog = DialogHelper.buildDialog(activity, LayoutIds.warningIcon, activity.getString(ResourceIds.clockWarningTitle), message,
                manager != null
                        ? new String[]{activity.getString(ResourceIds.openSettings),
                        activity.getString(ResourceIds.retry),
                        activity.getString(ResourceIds.ignore)}
                        : new String[]{activity.getString(ResourceIds.openSettings),
                        null,
                        activity.getString(ResourceIds.ignore)},
                new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MessageDialog clickedDialog, int which) {
                        // Positive opens date settings and reports -2, negative retries, and any
                        // other choice toasts and reports the flags so the caller can go on
                        // despite the warning.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            activity.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                            if (callback != null)
                                callback.onComplete(-2);
                        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                            retryClockCheck(activity, manager, flags, callback);
                        } else {
                            Toast.makeText(activity, ResourceIds.clockWarningToast, Toast.LENGTH_LONG).show();
                            if (callback != null)
                                callback.onComplete(flags);
                        }
                        // DialogInterface button constants are negative, so Math.abs gives 1, 2 or
                        // 3. For example, flags 1 with the positive button logs
                        // "clock_corrupted_11".
                        tracker.logSystemEventName("clock_corrupted_" + flags + Math.abs(which));
                    }
                });

        if (dialog != null) {
            dialog.setDismissOnResume(true);
            dialog.setLockOrientation(true);
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Toast.makeText(activity, ResourceIds.clockWarningToast, Toast.LENGTH_LONG).show();
                    // Suffix 4 marks a cancel, distinct from the three button suffixes.
                    tracker.logSystemEventName("clock_corrupted_" + flags + "4");
                }
            });
        }
        // Set every time the warning is built, including when no manager exists.
        tracker.setUserStringProperty("licence_hacker", "true");
        return dialog;
    }
}
