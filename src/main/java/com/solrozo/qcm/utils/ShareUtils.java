/*
 * Gathers the app's share entry points: plain text through the system chooser, and one or more
 * packages through the documents engine. Package shares first go through confirmShareThenRun,
 * which may show a one-time notice and leave the work to its button. The single-package path then
 * decides from the workspace mode, the package's instance id and its author whether to resave with
 * the local author first, ask about sharing without an author, or share at once. Callers get a
 * DelegatingPromise wrapping the DefaultPromise that the work settles or the decline cancels.
 */
package com.solrozo.qcm.utils;

import app.core.QuasatroApp;

import app.callback.Callback2;
import app.callbacks.LoadListener;
import promise.Promise;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.dialogs.QcmDialogs;

import app.engine.FileManager;

import app.resid.LayoutIds;
import app.resid.ResourceIds;

import app.util.DefaultPromise;
import app.util.DelegatingPromise;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.TypedValue;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Abstract only so it holds static helpers; it declares no abstract methods.
 */
public abstract class ShareUtils {


    /**
     * Passes the validate flag and a package name from the remote configuration to the documents
     * engine, with the maker package name as the argument. An IOException from the engine reaches
     * ShareThread, which turns it into a rejection.
     */
    static void sharePackage(QPackage qp, boolean validate) throws IOException {
        final RemoteConfiguration configuration = QcmMaker.getInstance2().getRemoteConfiguration();
        QuasatroApp.getDocumentsEngine().sharePackage(qp, validate, configuration.getSharePromotedDistributionPackageName("com.solrozo.qcm.maker"));
    }

    /**
     * The save result is not inspected, so the task runs whether or not the save succeeded.
     */
    private static void runTask(final Runnable task, final Promise.PromiseResult result) {
        task.run();
    }

    // Saves the file with the current author before running the given task.
    private static void uploadThenRun(QPackage qp, final Runnable runnable){
        // The cast means only QcmFile packages may come here; both callers reach this through an
        // instanceof QcmFile check.
        FileManager.getInstance().saveWithAuthorTask((QcmFile)qp, QuasatroApp.getAuthor())
                .addListener(result -> runTask(runnable, (Promise.PromiseResult) result));
    }

    // Non-premium users see a one-time notice before their first share; the task then runs from the dialog button.
    private static boolean confirmShareThenRun(DefaultPromise promise, final Runnable runnable, Object arg){
        // Returns false when the task waits on the notice button and true when it ran at once.
        final boolean hasMadeShare = QcmMaker.getInstance2().getPreferences().getBoolean("has_made_qcm_file_share", false);
        final FragmentActivity activity =(FragmentActivity) QcmMaker.getInstance2().getActivityOfType(FragmentActivity.class);
        // Premium users, anyone who has shared before, and calls made with no FragmentActivity
        // skip the notice, and the task runs directly on the caller's thread.
        if(!Monetizer.isPremium() && !hasMadeShare && activity!=null) {
            MessageDialog dialog = DialogHelper.buildDialog(
                    activity,
                    LayoutIds.shareDialog,
                    activity.getString(ResourceIds.shareDialogTitle),
                    activity.getString(ResourceIds.shareDialogMessage),
                    new String[]{activity.getString(ResourceIds.shareDialogButton)},
                    new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            dialog.dismissAllowingStateLoss();
                            runnable.run();
                        }
                    }
            )
                    .setKeepScreenOn3(true)
                    .setLockOrientation(true)
                    .clearAction();

            // Not cancelable, which leaves the button as the way on to the share task.
            dialog.setCancelable(false);

            dialog.setShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
                }
            });
            // The flag is stored before the user answers, so the notice is offered at most once.
            QcmMaker.getInstance2().getPreferences().putBoolean("has_made_qcm_file_share", true);
            return false;
        }else{
            runnable.run();
            return true;
        }
    }

    /**
     * A resource id of zero or below counts as absent and becomes null. For example, (ctx, 0, 0,
     * 0, textId) shares only the text, and the chooser title falls back to an empty string.
     */
    public static void shareTextFromResources(Context context, int titleRes, int titleResText, int subjectRes, int textRes){
        shareText(
                context,
                titleRes>0?context.getString(titleRes):null,
                titleResText>0?context.getString(titleResText):null,
                subjectRes>0?context.getString(subjectRes):null,
                textRes>0?context.getString(textRes):null
        );
    }

    /**
     * title labels the chooser, while titleText goes into EXTRA_TITLE of the send intent itself.
     */
    public static void shareText(Context context, String title, String titleText, String subject, String text) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        sendIntent.setType("text/plain");
        if (titleText != null)
            sendIntent.putExtra(Intent.EXTRA_TITLE, titleText);
        if (subject != null)
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (text != null)
            sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        // Failing to start the chooser is reported with a toast rather than thrown. With no app
        // for text/plain it shows noShareAppFound; any other exception shows shareError.
        try {
            context.startActivity(Intent.createChooser(sendIntent, title == null ? "" : title));
        } catch (ActivityNotFoundException e) {
            ToastHelper.makeToastFromResource(context, ResourceIds.noShareAppFound, Toast.LENGTH_SHORT).show();
        } catch (Exception e){
            ToastHelper.makeToastFromResource(context, ResourceIds.shareError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares without validation.
     */
    public static Promise share(QPackage qp, LoadListener listener) {
        return shareWithOptions(qp, listener, false);
    }

    public static Promise shareWithOptions(final QPackage qp, final LoadListener listener, boolean validate) {

        final DefaultPromise promise = new DefaultPromise();

        // task shares the package as it is; myTask first resaves it with the current app author,
        // then runs task.
        final Runnable task = new ShareTask(qp, validate, promise, listener);
        final Runnable myTask = new Runnable() {
            @Override
            public void run() {
                uploadThenRun(qp, task);
            }
        };

        // The confirmed work runs either at once, before this method returns, or later from the
        // notice button.
        confirmShareThenRun(promise, new Runnable() {
            @Override
            public void run() {
                final String instanceId = qp.getSummary().getStringExtra("quasatro_context_instance_id_hash_code");
                final Author author = qp.getSummary().getAuthor();
                boolean hasAuthor = author != null;


                final FragmentActivity activity = (FragmentActivity) QcmMaker.getInstance2().getActivityOfType(FragmentActivity.class);
                // With no activity, a workspace mode other than SINGLE, or a package from another
                // instance, author handling is skipped and the package is shared as it is.
                if (activity == null || QcmMaker.getWorkspaceMode() != QcmMaker.WorkspaceMode.SINGLE || !Objects.equals(instanceId, QcmMaker.getInstanceId())) {
                    task.run();
                } else if (hasAuthor) {
                    // Resave first when the local author profile is newer than the one stored in the package.
                    final Author localAuthor = QuasatroApp.getAuthor();
                    // A missing or different local author leaves the package's author untouched.
                    if (localAuthor == null || !Objects.equals(localAuthor.id, author.id)) {
                        task.run();
                    } else if (qp instanceof QcmFile && localAuthor.getUpdatedAtTimeStamp() > author.getUpdatedAtTimeStamp()) {
                        myTask.run();
                    } else {
                        task.run();
                    }
                } else {
                    // The package has no author. Without a signed-in user the user is asked; with
                    // one, a QcmFile is saved with that author first.
                    if (!QuasatroApp.hasUser()) {

                        // When this returns false, the share runs at once. Otherwise the callback
                        // decides: the positive button shares, and any other answer cancels the
                        // promise and calls the listener with false.
                        if (!QcmDialogs.confirmShareNoAuthor(activity, new Callback2<Integer>() {
                            @Override
                            public void onComplete(Integer what) {
                                if (what == DialogInterface.BUTTON_POSITIVE)
                                    task.run();
                                else {
                                    promise.cancel();
                                    if (listener != null)
                                        listener.onFinished(false);
                                }
                            }
                        }, qp)) {
                            task.run();
                        }

                    } else if (qp instanceof QcmFile) {
                        myTask.run();
                    } else {
                        task.run();
                    }
                }
            }
        }, qp);

        return new DelegatingPromise(promise);
    }

    /**
     * Shares several packages in one engine call, with no validation or resave. The promise
     * resolves with the same list or rejects with the engine's exception.
     */
    public static Promise shareQcmFiles(final List<? extends QPackage> packages){
        final DefaultPromise promise = new DefaultPromise();

        final Runnable shareTask = new Runnable() {
            @Override
            public void run() {
                try {
                   QuasatroApp.getDocumentsEngine().shareProjects((List) packages);
                   promise.resolve(packages);
                } catch (Exception e) {
                    promise.reject(e);
                    e.printStackTrace();
                }
            }
        };

        confirmShareThenRun(promise, new Runnable() {
            @Override
            public void run() {
                final FragmentActivity activity = (FragmentActivity) QcmMaker.getInstance2().getActivityOfType(FragmentActivity.class);
                // The no-author question is asked only when an activity exists, no user is signed
                // in and the workspace mode is not DUAL.
                if (activity == null || QuasatroApp.hasUser() || QcmMaker.getWorkspaceMode()==QcmMaker.WorkspaceMode.DUAL) {
                    shareTask.run();
                } else {

                    final List<QPackage> authorLessItems = new ArrayList<>();
                    for (QPackage item : packages) {
                        final String instanceId = item.getSummary().getStringExtra("quasatro_context_instance_id_hash_code");
                        final Author author = item.getSummary().getAuthor();
                        boolean hasAuthor = author != null;

                        // Only packages from this instance that lack an author are collected for
                        // the question.
                        if (!hasAuthor && Objects.equals(instanceId, QcmMaker.getInstanceId())) {
                            authorLessItems.add(item);
                        }
                    }

                    if (authorLessItems.isEmpty()) {
                        shareTask.run();
                    } else if (!QcmDialogs.confirmShareNoAuthor(activity, new Callback2<Integer>() {
                        @Override
                        public void onComplete(Integer which) {
                            shareTask.run();
                        }
                    }, authorLessItems.toArray(new QPackage[authorLessItems.size()]))) {
                        shareTask.run();
                    }
                }
            }
        }, packages);



        return new DelegatingPromise(promise);
    }

    /**
     * Shares the app's own link text; the chooser title is the last resource.
     */
    public static void shareApp(Context context, int titleRes, int subjectRes, int textRes, int chooserRes) {
        // titleRes fills the intent's EXTRA_TITLE, separate from the chooser label.
        shareTextFromResources(context, chooserRes, titleRes, subjectRes, textRes);
    }
}
