/*
 * Takes an intent carrying a URI, waits for the app engine to start, and then routes by scheme and
 * action. Targets are a previewer, a reader, an editor, the exercise player, the quiz, or the
 * app's general URI router. A content view of an octet stream is mapped by its resolved path to a
 * viewer and finishes at once. The edit, editor, reader and player routes pass a launch promise to
 * showProgressAndRoute. That method shows a loading dialog and keeps this activity alive until the
 * promise succeeds, fails or is cancelled. The shouldFinish flag in routeFromIntent decides
 * whether the activity ends right after routing or waits for that promise.
 */
package com.solrozo.qcm.activities;

import tasks.Task;

import app.dialog.DialogFinder;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.core.QuasatroApp;
import app.engine.WorkspaceStorage;
import promise.Promise;
import app.resid.StringIds;
import events.UriRouter;
import app.util2.StringUtils;
import app.util.DocumentFileUtils;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.activities.EditorActivity;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;

import quasatro.launch.QuasatroLauncher;

import java.io.File;
import java.util.Objects;

public class UriRoutingActivity extends AppCompatActivity {

    boolean paused = false;

    /**
     * Routing starts only once the engine start promise reports its result; the value passed in is
     * not consulted.
     */
    private void onRouteResult(Object result){
        routeFromIntent();
    }

    /**
     * Cancelling the loading dialog cancels the pending launch and closes this activity, after a
     * toast saying loading was cancelled.
     */
    private void onCancelDialog(Promise promise, DialogInterface dialogInterface){
        ToastHelper.makeToastFromResource(UriRoutingActivity.this, StringIds.loading_cancelled, Toast.LENGTH_SHORT).show();
        promise.cancel();
        finish();
    }

    /**
     * Dismisses the loading dialog only while it is still shown, so one already closed, for
     * example by cancel, is not dismissed again.
     */
    private void closeDialogAndFinish(MessageDialog dialog, Promise promise){
        if(dialog.isShown()) {
            dialog.dismiss();
        }
    }

    /**
     * On success, it waits one second on the main thread and then looks for a dialog fragment in
     * this activity. With none, it finishes; otherwise it finishes only when that dialog is
     * dismissed or cancelled, so the activity stays up under it. On failure it finishes at once.
     * On completion, it closes the loading dialog.
     */
    private void showProgressAndRoute(final Promise promise){
        final MessageDialog dialog = DialogHelper.createLoadingDialog(UriRoutingActivity.this);
        dialog.addCancelListener(di -> onCancelDialog(promise, di));

        final Runnable routeTask = new Runnable() {
            @Override
            public void run() {

                QcmMaker.postOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {

                        final androidx.fragment.app.DialogFragment dialogFragment = DialogFinder.findDialogFragment(UriRoutingActivity.this);
                        if(dialogFragment == null){
                            finish();
                        }

                        else{
                            final Dialog theDialog = dialogFragment.getDialog();
                            // If the fragment has no dialog, neither listener is set and this
                            // runnable does not finish the activity.
                            if(theDialog != null){
                                theDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                });

                                theDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                });
                            }
                        }

                    }
                }, 1000);
            }
        };

        promise.onSuccess(new Promise.PromiseCallback() {
            @Override
            public void onPromise(Object result) {
                routeTask.run();
            }
        });

        promise.onFailure(new Promise.PromiseCallback() {
            @Override
            public void onPromise(Object result) {
                handleError((Throwable) result);
            }

            public void handleError(Throwable error) {
                finish();
            }
        });

        // Registered after the success and failure callbacks, so closing the loading dialog does
        // not depend on which outcome occurred.
        promise.onComplete(value -> closeDialogAndFinish(dialog, promise));

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Uri uri = getIntent().getData();

        // An intent without data ends here. Otherwise routeFromIntent runs later from the engine
        // callback, which is why it can read the data without a null check.
        if (uri == null) {
            finish();
        } else {

            final Promise startTask = QcmMaker.getInstance().ensureEngineStarted();
            startTask.onResult(value -> onRouteResult(value));
        }
    }

    private void routeFromIntent(){

        final Uri uri = getIntent().getData();
        final String scheme = uri.getScheme();
        final String host = uri.getAuthority();
        // The player routes use only this last path segment as the package URI, while the editor
        // and reader schemes use the authority.
        final String uriString = uri.getLastPathSegment();
        final String action = getIntent().getAction();
        final String type = getIntent().getType();

        // Each branch that hands a promise to showProgressAndRoute clears this flag so the
        // activity waits; every other branch falls through to finish at the end.
        boolean shouldFinish = true;

        // All three must hold: a content URI, a view action and the octet-stream type. Other
        // content URIs fall through to the later branches.
        if ("content".equals(scheme) && Objects.equals(action, Intent.ACTION_VIEW) && "application/octet-stream".equals(type)) {

            // Copying the incoming intent keeps its extras and flags; only the data and the target
            // class change below.
            final Intent newIntent = new Intent(getIntent());

            final WorkspaceStorage.UriAlternatives alternatives = QcmMaker.getDataStorage().resolveUriAlternatives(uri);

            String path = null;
            final Uri likelyUriAlternative = alternatives.getBestUri();

            if(likelyUriAlternative != null) {
                path = DocumentFileUtils.getPath(UriRoutingActivity.this, likelyUriAlternative);
            }

            if(alternatives.getAuthorizedUri() != null){
                newIntent.setData(alternatives.getAuthorizedUri());
            }

            // Only a resolved path of "qcm" or "cpsx" starts a viewer. Any other path, or none,
            // finishes without starting anything.
            if (path != null) {
                switch (path) {
                    case "qcm":
                        newIntent.setClass(UriRoutingActivity.this, PreviewerActivity.class);
                        startActivity(newIntent);
                        break;
                    case "cpsx":
                        newIntent.setClass(UriRoutingActivity.this, CPSXReaderActivity.class);
                        startActivity(newIntent);
                        break;
                }
            }

            finish();
        }

        else if(Objects.equals(action, Intent.ACTION_EDIT) || Objects.equals(action, Intent.ACTION_INSERT_OR_EDIT)){

            // Insert-or-edit opens the editor; a plain edit opens the project viewer.
            final EditorBuilder builder = QcmMaker.getInstance().createEditorBuilder()
                    .setEditorClass(Objects.equals(action, Intent.ACTION_INSERT_OR_EDIT) ?
                    EditorActivity.class : ProjectViewerActivity.class
                );

            if(!QcmMaker.getDataStorage().lacksAllFilesAccess()) {
                final String filePath = getIntent().getStringExtra("file_path");

                if (!TextUtils.isEmpty(filePath)) {
                    builder.setFilePath(filePath.startsWith("file://") ? filePath : "file://" + filePath);
                } else if (QuasatroApp.isOwnUri(uri)) {
                    File runFile = QuasatroApp.toFile(uri);
                    if (runFile != null) {
                        builder.setFilePath("file://" + runFile.getAbsolutePath());
                    } else {
                        builder.setFileUri(uri);
                    }
                }
                else {
                    builder.setFileUri(uri);
                }
            }
            else {
                builder.setFileUri(uri);
            }

            // Edit routes forward the incoming extras unless this flag is false. The scheme routes
            // below forward them only when it is true.
            if (getIntent().getBooleanExtra("command_forward_received_extras", true)) {
                builder.putExtras(getIntent().getExtras());
            }

            shouldFinish = false;

            showProgressAndRoute(builder.launch(UriRoutingActivity.this));

        }

        else if ("qcmeditor".equals(scheme)) {

            ToastHelper.makeToastFromResource(UriRoutingActivity.this, StringIds.opening, Toast.LENGTH_SHORT).show();

            // qcmeditor://<encoded package uri>: the uri is the authority
            final EditorBuilder launcher = QcmMaker.getInstance().createEditorBuilder().setFilePath(host).setEditorClass(ProjectViewerActivity.class);

            if (getIntent().getBooleanExtra("command_forward_received_extras", false)) {
                launcher.putExtras(getIntent().getExtras());
            }

            shouldFinish = false;

            showProgressAndRoute(launcher.launch(UriRoutingActivity.this));
        }

        else if ("qcmreader".equals(scheme)) {

            ToastHelper.makeToastFromResource(UriRoutingActivity.this, StringIds.opening, Toast.LENGTH_SHORT).show();

            shouldFinish = false;

            // qcmreader://<encoded package uri>: the uri is the authority
            final QuasatroLauncher launcher = QcmMaker.getInstance().createExerciseBuilder().setActivityClass(PreviewerActivity.class).setMode(QuasatroLauncher.LaunchMode.PREVIEWER).setUriString(host);

            if (getIntent().getBooleanExtra("command_forward_received_extras", false)) {
                launcher.addExtras(getIntent().getExtras());
            }

            showProgressAndRoute(launcher.getRunner(UriRoutingActivity.this));
        }

        else if ("qcmplayer".equals(scheme)) {

            // An empty host, "default" or "exam" runs the exercise player, and "quizzer" or "quiz"
            // runs the quiz. Any other host only shows a toast, and the activity then finishes.
            if (StringUtils.isEmpty(host) || "default".equals(host) || "exam".equals(host)) {

                ToastHelper.makeToastFromResource(UriRoutingActivity.this, StringIds.opening, Toast.LENGTH_SHORT).show();
                final QuasatroLauncher launcher = QcmMaker.getInstance().createExerciseBuilder().setActivityClass(ExerciseActivity.class).setMode(QuasatroLauncher.LaunchMode.RUNNER).setUriString(uriString);

                if (getIntent().getBooleanExtra("command_forward_received_extras", false)) {
                    launcher.addExtras(getIntent().getExtras());
                }

                shouldFinish = false;
                showProgressAndRoute(launcher.getRunner(UriRoutingActivity.this));
            }
             else if ("quizzer".equals(host) || "quiz".equals(host)) {

                ToastHelper.makeToastFromResource(UriRoutingActivity.this, StringIds.opening, Toast.LENGTH_SHORT).show();

                shouldFinish = false;

                showProgressAndRoute(QcmMaker.getInstance().createExerciseBuilder().setActivityClass(QuizActivity.class).setMode(QuasatroLauncher.LaunchMode.RUNNER).setUriString(uriString).getRunner(UriRoutingActivity.this));
            }

            else{
                ToastHelper.makeToastFromResource(UriRoutingActivity.this, StringIds.unsupported_player_mode, Toast.LENGTH_SHORT).show();
            }
        }
        else{


            final Intent intent = getIntent();
            final Bundle extras = intent != null ? intent.getExtras() : null;

            final UriRouter router = QcmMaker.buildUriRouter();

            // The flag is raised only for the router calls and is cleared in finally, even if a
            // route throws. The router first gets the URI with its extras, then the whole intent;
            // the not-handled toast appears only when both decline.
            QcmMaker.routingOutsideLink = true;
            try {
                if(!router.tryRoute(UriRoutingActivity.this, uri, extras)
                        && !router.tryRouteIntent(UriRoutingActivity.this, getIntent())) {
                    ToastHelper.makeToastFromResource(UriRoutingActivity.this, StringIds.uri_not_handled, Toast.LENGTH_SHORT).show();
                }
            } finally {
                QcmMaker.routingOutsideLink = false;
            }
        }


        // Branches that started a promise leave this false, so finishing is left to the callbacks
        // set up in showProgressAndRoute.
        if(shouldFinish) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onStart() {
        paused = false;
        super.onStart();
    }
}
