/*
 * Runs an engine self-check for an activity and reacts to its outcome. When the checker singleton
 * is initialized, its check promise is observed: a valid result only logs, an invalid one opens a
 * blocking failure dialog, and a null result or a rejection shows an error toast and records an
 * analytics event. When no checker is running, the failure dialog is shown at once and an already
 * failed promise is returned. The failure dialog offers to rate the app in the store, to download
 * a package through a remotely configured Uri, or a neutral choice that only shows a toast, and
 * its dismiss listener finishes the activity.
 */
package com.solrozo.qcm.utils;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.util.DelegatingPromise;
import app.util.ResultPromise;

import android.content.DialogInterface;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resid.LayoutIds;
import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.DownloadToOpenActivity;
import com.solrozo.qcm.engines.QcmMaker;

import app.engine.EngineChecker;
import app.engine.FeedbackManager;

import promise.Promise;

public abstract class IntegrityChecker {
    /**
     * The resolve and reject reactions are attached before the wrapper is returned, so the toast
     * or dialog appears whatever the caller chains on the result.
     */
    public static Promise checkIntegrity(final FragmentActivity activity) {
        if(EngineChecker.isInitialized()) {
            Promise checkPromise = EngineChecker.getInstance().checkEngine();

            checkPromise.onResolved(new Promise.PromiseCallback() {
                public void onResult(EngineChecker.CheckResult data) {
                    handleIntegrityResult(activity, data);
                }

                @Override
                public void onPromise(Object result) {
                    // onPromise is the untyped entry point: it casts to CheckResult and forwards,
                    // so a resolved value of another type would throw ClassCastException here.
                    onResult((EngineChecker.CheckResult) result);
                }
            }).onRejected(new Promise.PromiseCallback() {
                public void onFailure(Throwable error) {
                    // A rejected check is reported like a null result, with the same toast text
                    // and analytics event name, but with its own debug log message.
                    Toast.makeText(activity, ResourceIds.integrityCheckErrorToast, Toast.LENGTH_LONG).show();
                    AnalyticsTracker.getInstance(activity).logSystemEventName("integrity_data_null");
                    Log.d("i_check", "i_data_null_2");
                }

                @Override
                public void onPromise(Object result) {
                    onFailure((Throwable) result);
                }
            });

            return new DelegatingPromise(checkPromise);
        }
        else {
            // With no initialized checker nothing can be run, so the failure dialog opens directly
            // and the returned promise is already failed, sending callers straight to their
            // rejection handlers.
            showIntegrityFailure(activity);
            AnalyticsTracker.getInstance(activity).logSystemEventName("integrity_null_manager");
            return ResultPromise.newFailedPromise(new IllegalStateException("Unable to found a running instance for the <#I__Manager>"));
        }
    }

    /**
     * A null activity returns before any analytics call, because the tracker and every string
     * lookup below need the activity as context.
     */
    private static void showIntegrityFailure(final FragmentActivity activity)
    {
        if(activity == null)
            return;

        // The user-level flag is set before the dialog is built, so it is recorded even when
        // buildDialog returns no dialog.
        AnalyticsTracker.getInstance(activity).setUserStringProperty("app_nok", "true");

        final MessageDialog dialog =
            DialogHelper.buildDialog(
                activity,
                LayoutIds.integrityFailure,
                activity.getString(ResourceIds.integrityFailureTitle),
                activity.getString(ResourceIds.integrityFailureMessage),
                new String[]{activity.getString(ResourceIds.integrityFailurePositiveButton), activity.getString(ResourceIds.integrityFailureNegativeButton), activity.getString(ResourceIds.integrityFailureNeutralButton)},
                new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which)
                    {
                        // The button constants are negative (positive -1, negative -2, neutral
                        // -3), so Math.abs gives event names such as integrity_failure_1 for the
                        // positive button and integrity_failure_3 for the neutral one.
                        AnalyticsTracker.getInstance(activity).logSystemEventName("integrity_failure_" + Math.abs(which));
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            ToastHelper.makeToastFromResource(activity, ResourceIds.integrityFailurePositiveToast, Toast.LENGTH_LONG).show();
                            FeedbackManager.rateOnPlayStoreFromNav(activity, false);
                        }
                        else if (which == DialogInterface.BUTTON_NEGATIVE)
                        {
                            ToastHelper.makeToastFromResource(activity, ResourceIds.integrityFailureNegativeToast, Toast.LENGTH_LONG).show();

                            // The remote configuration is given a location built from the app's
                            // package name and returns the Uri that is then queued for download
                            // and opening.
                            Uri updateUri = QcmMaker.getInstance2().getRemoteConfiguration()
                                    .getRawApkDownloadUri("https://files.example/latest-apks/" + activity.getPackageName() + "-storage-unlocked.apk");

                            DownloadToOpenActivity.enqueueDownload(activity, updateUri);
                        }
                        else
                            ToastHelper.makeToastFromResource(activity, ResourceIds.integrityFailureNeutralButton, Toast.LENGTH_LONG).show();
                    }
                }
            );

        // Only a built dialog gets the dismiss listener and lock settings; when buildDialog
        // returns null the activity is not finished here.
        if(dialog != null)
        {
            dialog.setDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    // Finishing on dismiss means the activity cannot be used after the failure
                    // dialog closes.
                    activity.finish();
                }
            });

            // Together with the lines below, this stops back presses and outside taps from closing
            // the dialog and keeps rotation from recreating it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside2(false);
            dialog.setLockOrientation(true);
        }
    }

    /**
     * Three outcomes: an invalid result opens the failure dialog; a null result with a live,
     * non-finishing activity shows a toast and logs an event; anything else, such as a valid
     * result or a null result while the activity is finishing, only writes a debug log.
     */
    private static void handleIntegrityResult(FragmentActivity activity, EngineChecker.CheckResult data)
    {
        if(data != null && !data.isValid())
            showIntegrityFailure(activity);
        else if(data == null && activity != null && !activity.isFinishing())
        {
            ToastHelper.makeToastFromResource(activity, ResourceIds.integrityCheckErrorToast, Toast.LENGTH_LONG).show();
            AnalyticsTracker.getInstance(activity).logSystemEventName("integrity_data_null");
        }
        else
            Log.d("i_check", "i_data_s");
    }
}
