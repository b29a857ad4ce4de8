/*
 * Runs a one-time project migration on a full-screen progress screen and sends the user to the
 * home screen when it ends. onCreate starts a run through ProjectRepository, which returns a
 * BatchTask and reports back through one shared callback object. Each reported package moves the
 * circular bar and percent label, and the package is deleted once it has been handled. A clean
 * result leaves at once; an error result, a fault, a back press or a tap on the message opens a
 * modal dialog whose choices either start a new run, resume a paused one, or leave after reloading
 * FileManager's cached list.
 */
package com.solrozo.qcm.activities;

import app.dialog.BaseDialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.resid.ColorIds;
import res.DrawableIds;
import app.resid.LayoutIds;
import app.resid.StringIds;
import res.ViewIds;

import app.engine.FileManager;
import app.engine.ProjectRepository;

import app.events2.LinkHandler;

import app.licence.BatchTask;

import app.dialogs.InfoDialog;
import app.dialogs.MessageDialog;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.brkckr.circularprogressbar.CircularProgressBar;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.quasatro.core.io.QPackage;

import java.util.List;

public class MigrationActivity extends AppCompatActivity implements LinkHandler.LinkClickListener, View.OnClickListener
{
    CircularProgressBar progressBar;
    TextView messageView;
    TextView percentView;
    protected LinkHandler linkMovement;
    /**
     * The run in progress: replaced on every start, set to null when the user abandons from the
     * cancel dialog, and checked for null by every method that uses it.
     */
    private BatchTask migrationTask;
    AnalyticsTracker tracker;

    /**
     * One listener is reused by every run, so retries report into the same views and dialogs as
     * the first run.
     */
    private BatchTask.BatchListener migrationCallback = new BatchTask.BatchListener() {

        @Override
        public void onStart() {
            // Shows 2% at once so the bar is not empty before the first package is reported.
            updateProgress(2);
        }

        @Override
        public void onPackage(List list, QPackage qPackage, int index, int total) {

               // Progress is computed from list.size(), not from total. For example, index 2 in a
               // list of 4 gives 100 * 3 / 4 = 75; the integer division rounds down.
               int pc = 100 * (index + 1) / list.size();
               updateProgress(pc);
               if(!cancelled) {
                   if (qPackage != null) {
                       // The package deleted is the list entry at index; qPackage only decides
                       // whether a deletion happens.
                       boolean deleted = ((QPackage) list.get(index)).delete();
                       Log.d("Migration", "qp_deleted:" + ((QPackage) list.get(index)).getUriString() + " " + deleted);
                   }
               }
        }

        @Override
        public void onProgress(int percentProgress) {
        }

        @Override
        public void onFinish()
        {

        }

        @Override
        public void onFault(Throwable exception) {

            exception.printStackTrace();
            // Turns the bar to the error colour before the dialog, so a later startMigration has
            // to set the default colour again.
            progressBar.setProgressColor(getResources().getColor(ColorIds.progress_error));
            tracker.logMigrationFailed(exception);
            showErrorDialog(exception);
        }

        // Reached from onError. Unlike onFault it only logs and recolours the bar, and it shows no
        // dialog.
        public void handleFailure(Exception e) {

            e.printStackTrace();
            progressBar.setProgressColor(getResources().getColor(ColorIds.progress_error));
        }

        public void handleSuccess(BatchTask.BatchResult batchResult) {
            handleResult(batchResult);
        }

        @Override
        public void onError(Throwable e) {
            handleFailure((Exception) e);
        }

        @Override
        public void onSuccess(Object result) {
            // The cast assumes every success value is a BatchResult.
            handleSuccess((BatchTask.BatchResult) result);
        }
    };

    private void updateProgress(int percent)
    {
        progressBar.setProgressValue(percent);
        percentView.setText(percent+"%");
    }

    /**
     * Touches no task: unless the static flag is set, it only reloads FileManager's cached list.
     * It runs on every path that leaves the screen without a clean result.
     */
    private void stopMigrationTask()
    {
        if(!cancelled)
        {
            FileManager.getInstance().loadCachedList();
        }
    }

    private void leaveToQcmMaker()
    {
        QcmMaker.launchHome(this);
        finish();
    }

    private void handleResult(BatchTask.BatchResult result)
    {
        if(!result.hasErrors())
        {
            ToastHelper.makeToastFromResource(this, StringIds.migration_succeeded, Toast.LENGTH_LONG).show();
            tracker.logMigrationCompleted();
            leaveToQcmMaker();
        }
        else
        {
            tracker.logMigrationError(result.getFailedPackages());
            // The retry dialog receives the whole result so it can list the failed titles and can
            // rebuild itself if it is dismissed.
            showRetryDialog(result);
        }
    }

    private void showErrorDialog(Throwable throwable)
    {
        BaseDialog dialog = MessageDialog.create(this, DrawableIds.ic_migration,  getString(StringIds.migration_failed_title), getString(StringIds.migration_failed_message),
                new String[]{getString(StringIds.retry), getString(StringIds.abandon)},
                (com.quasatro.core.interfaces.Callback<Integer>) (Integer in) -> {

                    // BUTTON_POSITIVE starts a fresh run. Any other value reloads the cached list
                    // and leaves.
                    if(in == DialogInterface.BUTTON_POSITIVE)
                    {
                        tracker.logMigrationFailedRetry();
                        startMigration();
                    }
                    else
                    {
                        stopMigrationTask();
                        tracker.logMigrationFailedAbandoned();
                        leaveToQcmMaker();
                    }
                });

        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);

        // The dialog is marked not cancelable, but if it is cancelled anyway, a toast is shown and
        // an identical dialog is built, so the user must choose.
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                tracker.logMigrationFailedNoChoice();
                ToastHelper.makeToastFromResource(MigrationActivity.this, StringIds.choose_an_option, Toast.LENGTH_LONG).show();
                showErrorDialog(throwable);
            }
        });

        if(throwable != null)
        {
            throwable.printStackTrace();
        }
    }

    private boolean cancelTask()
    {
       // Logs a pause even when no task is running. It pauses rather than cancels, so the task can
       // be resumed, and returns whether it did.
       tracker.logMigrationPaused();
       if(migrationTask != null && migrationTask.isRunning())
       {
           migrationTask.pause();
           return true;
       }
       return false;
    }

    private void startMigration()
    {
        tracker.logMigrationStarted();
        progressBar.setProgressColor(getResources().getColor(ColorIds.progress_default));
        // Sets the default colour again after an earlier fault. The new task replaces any earlier
        // reference.
        migrationTask = ProjectRepository.getInstance().recoverProjects(migrationCallback);
    }

    private boolean pauseTask()
    {
        // Resumes the task only if it is paused; otherwise it logs and returns false.
        tracker.logMigrationResumed();
        if(migrationTask != null && migrationTask.isPaused())
        {
            migrationTask.resume();
            return true;
        }
        return false;
    }

    private void showCancelDialog()
    {
        // Pauses the run first, so progress and deletions stop while the dialog waits for a
        // choice.
        cancelTask();
        BaseDialog dialog = MessageDialog.create(this, DrawableIds.ic_migration, getString(StringIds.cancel_migration_title), getString(StringIds.cancel_migration_message),
                    new String[]{getString(StringIds.abandon), getString(StringIds.resume)}, (com.quasatro.core.interfaces.Callback<Integer>) (Integer in) -> {

                if(in == DialogInterface.BUTTON_POSITIVE)
                {
                    // After cancelling, the field is set to null so onDestroy does not cancel the
                    // same task a second time.
                    if(migrationTask != null)
                    {
                        migrationTask.cancel();
                        migrationTask = null;
                        stopMigrationTask();
                    }
                    tracker.logMigrationCanceled();
                    leaveToQcmMaker();
                }
                else
                {
                    // Any choice other than positive, and any dismissal of the dialog, resumes the
                    // paused run.
                    pauseTask();
                }
        });
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pauseTask();
            }
        });
    }

    private void showRetryDialog(BatchTask.BatchResult result)
    {
        BaseDialog dialog = InfoDialog.create(this, DrawableIds.ic_migration,  getString(StringIds.migration_incomplete_title), getString(StringIds.migration_incomplete_message),
                result.getFailedTitles(), new String[]{getString(StringIds.skip), getString(StringIds.retry)},
                (com.quasatro.core.interfaces.Callback<Integer>) (Integer in) -> {

                    // The meaning of the buttons is reversed from the error dialog: here the
                    // positive choice abandons the failed packages and leaves, and the other
                    // choice starts a new run.
                    if(in == DialogInterface.BUTTON_POSITIVE)
                    {
                        stopMigrationTask();
                        tracker.logMigrationAbandoned();
                        leaveToQcmMaker();
                    }
                    else
                    {
                        tracker.logMigrationRetry();
                        startMigration();
                    }
                });
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ToastHelper.makeToastFromResource(MigrationActivity.this, StringIds.choose_an_option, Toast.LENGTH_LONG).show();
                tracker.logMigrationNoChoice();
                // Rebuilds the dialog with the same result so the list of failed titles is kept.
                showRetryDialog(result);
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // super is not called, so Back never closes the screen directly; it pauses the run and
        // asks the user.
        showCancelDialog();
    }
    /**
     * Static, so it is shared by every instance of this screen. When true, handled packages are
     * not deleted and the cached list is not reloaded.
     */
    static boolean cancelled;

    @Override
    public void onClick(View v) {
        // Only the message view is registered with this listener in onCreate.
        if(v.getId() == ViewIds.message)
        {
            showCancelDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw behind the system bars.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        setContentView(LayoutIds.activity_migration);
        progressBar = (CircularProgressBar) findViewById(ViewIds.progress_bar); // initiate view
        messageView = (TextView) findViewById(ViewIds.message);
        percentView = (TextView) findViewById(ViewIds.progress_text);
        // The link handler needs to be in place before it becomes the message's movement method
        // below.
        linkMovement = new LinkHandler(this, this);

        String text = getString(StringIds.migration_message);
        // The message string is parsed as HTML so its links can be shown and clicked.
        messageView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
        messageView.setLinksClickable(true);
        messageView.setLinkTextColor(Color.WHITE);
        messageView.setMovementMethod(linkMovement);
        messageView.setOnClickListener(this);
        // The tracker has to exist before startMigration, which logs through it as its first step.
        tracker = AnalyticsTracker.getInstance(this);
        startMigration();
    }


    @Override
    public void onLinkClicked(String linkId, LinkHandler.LinkInfo tag, String linkText) {

    }

    @Override
    public void onLongClick(String linkId) {

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // A recreated screen starts its own run from onCreate, so this screen's run is cancelled
        // with it; cancelling also drops its callbacks.
        if(migrationTask != null)
        {
            migrationTask.cancel();
        }
        super.onDestroy();
    }

    public void onClickActionTextView(View view) {
    }
}
