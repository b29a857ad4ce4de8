/*
 * Opens copy-sheet content handed over in an intent and passes it to the exercise runner,
 * finishing itself once the hand-off succeeds or fails. onCreate waits for the engine to start,
 * then processIntentData picks a route by MIME type. A JSON copy sheet from an extra goes straight
 * to openCopySheetReader, while a cpsx file is read on a background task and passed through
 * runCpsxFile. runCpsxFile exposes the file's source package under a cpsx-scheme key through a
 * QSystemProvider backed by a named IOMux, and runExercise clears that mux and a runner listener
 * once the exercise screen is destroyed.
 */
package com.solrozo.qcm.activities;

import app.callback.Operation;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import promise.Promise;
import tasks.TaskManager;

import app.util.DefaultPromise;

import res.Layouts;
import res.Strings;

import background.BackgroundTask;

import app.events2.ActivityTaskScheduler;

import app.io.IOMux;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.survey.core.io.CPSXFile;

public class CPSXReaderActivity extends AppCompatActivity {
    /**
     * The first three keys are read from the launching intent by openCopySheetReader and copied
     * under the same names into the runner options; processIntent reads the last two directly.
     */
    private static final String EXTRA_STATE = "play_state";
    private static final String EXTRA_FORCE_ALLOW_TEST_CORRECTION = "force_allow_test_correction";
    private static final String EXTRA_FORCE_ALLOW_ACTION_REPLAY = "force_allow_action_replay";
    private static final String EXTRA_JSON_COPY_SHEET = "json_copy_sheet";
    private static final String EXTRA_DECRYPTION_PASSWORD = "decryption_password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog locks orientation, keeps the screen on and ignores outside touches; its
        // cancel listener only shows a toast.
        MessageDialog dlg = DialogHelper.createLoadingDialog(this);

        dlg.setLockOrientation(true);
        dlg.setKeepScreenOn3(true);
        dlg.setCanceledOnTouchOutside2(false);

        dlg.addCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                ToastHelper.makeToastFromResource(CPSXReaderActivity.this, Strings.operation_canceled, Toast.LENGTH_SHORT).show();
            }
        });

        // The intent is processed only after the engine start resolves. If the start fails, a long
        // toast is shown and the activity finishes without reading the intent. The resolved value
        // is cast to Integer for onStateReady, which ignores it.
        QcmMaker.getInstance2().ensureEngineStarted().then(res -> onStateReady((Integer) res)).catchError(
                new Operation.Callback() {
                    void onFailure(Throwable e) {
                        ToastHelper.makeToastFromResource(CPSXReaderActivity.this, Strings.engine_start_failed, Toast.LENGTH_LONG).show();
                        CPSXReaderActivity.this.finish();
                    }

                    @Override
                    public void onPromise(Object error) {
                        onFailure((Throwable) error);
                    }
                }
        );
    }

    /**
     * Missing parts are reported as bit flags, so a null uri and a null type give 2 | 4 = 6. Types
     * other than the three listed match no case, and nothing further happens for them.
     */
    private void processIntentData(Uri u, String type, String password, String jsonCopySheet) {
        try {
            if (u == null || type == null) {
                int flag = 0;
                if (u == null)
                    flag |= ReaderException.FLAG_MISSING_URI;
                if (type == null)
                    flag |= ReaderException.FLAG_MISSING_TYPE;
                throw new ReaderException(flag, "Neither the targetUri nor the dataType from the intent submitted can be Null or empty");
            }

            switch (type) {
                case "application/cpsx-qcm":
                    openCopySheetFromJson(u, jsonCopySheet);
                    break;

                case "application/cpsx":
                case "application/octet-stream":
                    readCpsxFile(u, password);

                    break;
            }
        } catch (Exception e) {
            showErrorAndFinish(e);
        }
    }

    /**
     * CPSXFile.read runs on a TaskManager background task with the uri string and password. On
     * success the file goes to runCpsxFile. An encryption failure goes through
     * handleEncryptionError, which also ends in showErrorAndFinish, and any other failure goes
     * there directly.
     */
    private void readCpsxFile(final Uri u, final String password) {
        (TaskManager.getInstance().submit(new BackgroundTask() {
            @Override
            protected CPSXFile execute(Promise.TaskContext context) throws QException {
                return CPSXFile.read(u.toString(), password);
            }
        }))
                .done(new Promise.PromiseCallback() {
            void onFileRead(CPSXFile f) {
                runCpsxFile(f);
            }

            @Override
            public void onPromise(Object result) {
                onFileRead((CPSXFile) result);
            }
        }).fail(new Promise.PromiseCallback() {
            void onFailure(Throwable error) {
                if (error instanceof com.quasatro.core.security.SecurityManager.EncryptionException) {
                    handleEncryptionError(error, u, password);
                } else {
                    showErrorAndFinish(error);
                }
            }

            @Override
            public void onPromise(Object error) {
                onFailure((Throwable) error);
            }
        });
    }
    private void processIntent(Intent intent) {
        processIntentData(intent.getData(),
                intent.getType(),
                intent.getStringExtra(EXTRA_DECRYPTION_PASSWORD),
                intent.getStringExtra(EXTRA_JSON_COPY_SHEET));
    }

    private void handleEncryptionError(Throwable t, Uri u, String password) {
        showErrorAndFinish(t);
    }

    /**
     * The error is only printed to the stack trace before the activity finishes; no message is
     * shown to the user here.
     */
    private void showErrorAndFinish(Throwable error) {
        error.printStackTrace();
        finish();
    }

    /**
     * Any Throwable from parsing the JSON or from starting the reader ends the activity. A
     * successful parse still passes the original uri to the reader.
     */
    private void openCopySheetFromJson(Uri u, String json) {
        try {
            CopySheet cs = CopySheet.from(json);
            openCopySheetReader(u, cs);
        } catch (Throwable e) {
            showErrorAndFinish(e);
        }
    }

    private void onStateReady(Integer state) {
        processIntent(getIntent());
    }

    /**
     * Finishes this activity at once; cleanup is tied to the exercise screen's lifecycle instead.
     * The registered listener returns false only for the exercise-changed and prepared callbacks.
     */
    private void runExercise(Intent intent) {
        finish();

        final QRunner.StateListener listener = new QRunner.StateListener() {
            @Override
            public boolean onRunnerPrepare(String label) {
                return true;
            }

            @Override
            public boolean onStartRunning(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onResetRunner(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunnerResume(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunnerPaused(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunCanceled(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onFinishRunning(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int i) {
                return false;
            }

            @Override
            public boolean onRunningTimeOut(QPackage qPackage, Test test) {
                return true;
            }

            @Override
            public boolean onRunnerPrepared(QRunner.PrepareResult result) {
                return false;
            }
        };

        // The callback fires when an ExerciseActivity reaches DESTROYED. If that instance is
        // finishing, the mux is cleared and the listener removed. Otherwise, as when the screen is
        // recreated, the callback schedules itself again for the next DESTROYED event, so cleanup
        // waits for the real end.
        QRunner.getInstance().registerStateListener(listener, 0);
        ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance2(), ExerciseActivity.class, new ActivityTaskScheduler.ActivityCallback() {
            @Override
            public void onRun(Activity act, int state) {
                if (act.isFinishing()) {
                    IOMux.getInstance("CPSXReaderActivity").clear();
                    QRunner.getInstance().unregisterStateListener(listener);
                } else {
                    ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance2(), ExerciseActivity.class, this, ActivityTaskScheduler.DESTROYED);
                }
            }
        }, ActivityTaskScheduler.DESTROYED);
    }

    private void runCpsxFile(final CPSXFile f) {
        CopySheet cs = f.getCopySheet();
        Uri packageUri = Uri.parse(f.getUriString()).buildUpon()
                .scheme("cpsx")
                .build();

        final String key = packageUri.toString();

        // The provider answers only for that exact key and returns null for every other path. It
        // creates one QSystem over the named mux on first use and reuses it, but mounts the source
        // qcm file under the key again on every lookup.
        Quasatro.registerQSystemProvider(0, new QSystemProvider() {
            QSystem system;

            @Override
            public QSystem getQSystem(String path) {
                if (path.equals(key)) {
                    IOMux mux = IOMux.getInstance("CPSXReaderActivity");
                    if (system == null) {
                        system = new QSystem(mux);
                    }

                    mux.mount(key, f.getSourceQcmFile());
                    return system;
                }

                return null;
            }
        });

        // The key is unmounted when the reader operation completes with any state other than 255;
        // with 255 the mount is left in place.
        openCopySheetReader(packageUri, cs).onComplete(new Operation.Callback() {
            void onResult(Operation.PromiseResult result) {
                if (result.getState() != 255) {
                    IOMux.getInstance("CPSXReaderActivity").unmount(key);
                }
            }

            @Override
            public void onPromise(Object result) {
                onResult((Operation.PromiseResult) result);
            }
        });
    }

    /**
     * Returns an operation that rejects with the error on a missing sheet or a launch failure,
     * resolves with null after the exercise starts, and is cancelled when the launch callback
     * finishes.
     */
    private Operation openCopySheetReader(Uri u, CopySheet sheet) {
        DefaultPromise promise = new DefaultPromise();

        if (sheet == null) {
            ReaderException error = new ReaderException(ReaderException.FLAG_MISSING_SHEET, "Unable to start the copysheetReader with a null CopySheet, The CopySheet instance can't be null.");
            showErrorAndFinish(error);
            promise.reject(error);
            return promise;
        }

        // The sheet is passed in its string form for restoring. When the launching intent lacks
        // them, the two force flags default to true and the play state to 10.
        Bundle options = new Bundle();
        options.putString("copysheet_state_to_restore", sheet.toString());
        options.putBoolean(EXTRA_FORCE_ALLOW_ACTION_REPLAY, getIntent().getBooleanExtra(EXTRA_FORCE_ALLOW_ACTION_REPLAY, true));
        options.putBoolean(EXTRA_FORCE_ALLOW_TEST_CORRECTION, getIntent().getBooleanExtra(EXTRA_FORCE_ALLOW_TEST_CORRECTION, true));
        options.putInt(EXTRA_STATE, getIntent().getIntExtra(EXTRA_STATE, 10));
        options.putInt("layout_id", Layouts.layout_copysheet_reader);

        // The builder resolves a runner for this uri. onSuccess receives the runner intent, while
        // onError and onFault both end the activity and reject the operation.
        QcmMaker.getInstance2()
                .createExerciseBuilder()
                .setUri(u)
                .setExtrasBundle(options)
                .getRunnerWithMode(this, new EditorBuilder.LaunchCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onProgress(int progress) {

                    }

                    @Override
                    public void onSuccess(Object result) {
                        handleSuccess((Intent) result);
                    }

                    void handleSuccess(Intent data) {
                        runExercise(data);
                        promise.resolveNull();
                    }

                    @Override
                    public void onError(Throwable error) {
                        handleError((Exception) error);
                    }

                    void handleError(Exception error) {
                        showErrorAndFinish(error);
                        promise.reject(error);
                    }

                    @Override
                    public void onFault(Throwable err) {
                        showErrorAndFinish(err);
                        promise.reject(err);
                    }

                    @Override
                    public void onFinish() {
                        promise.cancel();
                    }
                });

        return promise;
    }

    /**
     * Both start and startWithPassword are shorthands for open: start passes no password and no
     * options, startWithPassword no options.
     */
    public static void start(Context context, Uri uri) {
        startWithPassword(context, uri, null);
    }

    public static void startWithPassword(Context context, Uri uri, String password) {
        open(context, uri, password, null);
    }

    /**
     * The intent always has the type application/cpsx, so processIntentData takes the file-reading
     * route. Options are added after the password, so a key of the same name in them replaces it.
     * NEW_TASK is added for contexts that are not activities, which Android requires to start an
     * activity from outside one.
     */
    public static void open(Context context, Uri uri, String password, Bundle options) {
        Intent intent = new Intent(context, CPSXReaderActivity.class);
        intent.setDataAndType(uri, "application/cpsx");
        if (password != null) {
            intent.putExtra(EXTRA_DECRYPTION_PASSWORD, password);
        }
        if (options != null && !options.isEmpty()) {
            intent.putExtras(options);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The code holds one or more FLAG values OR-ed together; they are distinct powers of two, so
     * they combine without overlap.
     */
    static class ReaderException extends Exception {
        static int FLAG_MISSING_URI = 2;
        static int FLAG_MISSING_TYPE = 4;
        static int FLAG_MISSING_SHEET = 8;

        int code;

        public ReaderException(int code, String message) {
            this(code, message, null);
        }

        public ReaderException(int code, String message, Throwable cause) {
            super(message, cause);
            this.code = code;
        }
    }
}
