/*
 * Starts a test retake inside an exercise screen and keeps watching that screen across its
 * lifecycle. Through `ActivityTaskScheduler`, this callback is registered for the CREATED and
 * DESTROYED events of the launcher's activity class. On CREATED it installs two handlers on the
 * `ExerciseActivity`. The reset handler starts a retake, closing an open drawer first and
 * reopening it once the retake's promise is done. The end handler builds the replay dialog. Each
 * event then re-registers the same callback through `retryAction`. On DESTROYED the callback
 * cancels itself if the activity is finishing, and re-registers otherwise.
 */
package com.solrozo.qcm.engines;

import common.ExerciserHolder;
import promise.Promise;

import android.app.Activity;

import app.dialogs.TestDialogBase;
import app.dialogs.TestRetakeDialogs;
import app.events2.ActivityTaskScheduler;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.utils.TestRetakeUtils;
import com.quasatro.core.entities.CopySheet;

import quasatro.launch.QuasatroLauncher;

class ActivityRunCallback implements ActivityTaskScheduler.ActivityCallback {
    private final Runnable retryAction;
    private final QcmMaker maker;
    private final QuasatroLauncher.LaunchRequest request;
    private final TestDialogBase.ExecutionMode executionMode;

    ActivityRunCallback(QcmMaker maker, QuasatroLauncher.LaunchRequest request, TestDialogBase.ExecutionMode executionMode) {
        this.maker = maker;
        this.request = request;
        this.executionMode = executionMode;

        // The constructor only stores this action and schedules nothing itself. The action runs
        // only from `onRun`, where it re-registers this same instance for the request's activity
        // class.
        this.retryAction = () -> scheduleCallbacks(request);
    }

    private void scheduleCallbacks(QuasatroLauncher.LaunchRequest request) {
        // Both events are registered so that one instance sees the screen appear, where it
        // installs its handlers, and disappear, where it cancels or re-arms.
        ActivityTaskScheduler.scheduleCallback(maker, request.getLauncher().getActivityClass(), this, ActivityTaskScheduler.CREATED);
        ActivityTaskScheduler.scheduleCallback(maker, request.getLauncher().getActivityClass(), this, ActivityTaskScheduler.DESTROYED);
    }

    private static void reopenDrawer(ExerciseActivity activity, Void v) {
        activity.openDrawerIfClosed();
    }

    private static void launchWithCallback(ExerciseActivity exerciseActivity, TestDialogBase.ExecutionMode executionMode, boolean wasDrawerOpen) {
        Promise promise = TestRetakeUtils.startRetake(exerciseActivity, exerciseActivity, null, executionMode);
        if (wasDrawerOpen) {
            // The drawer is reopened only after the retake promise resolves, so the drawer is back
            // in the state the user left it.
            promise.done(v -> reopenDrawer(exerciseActivity, (Void) v));
        }
    }

    private boolean onActivityReady(ExerciseActivity exerciseActivity, TestDialogBase.ExecutionMode executionMode, ExerciserHolder holder) {

        // This is read before `closeDrawerIfOpen` runs, because closing changes what
        // `isDrawerOpen` would report.
        final boolean wasDrawerOpen = exerciseActivity.isDrawerOpen();
        Runnable r = () -> launchWithCallback(exerciseActivity, executionMode, wasDrawerOpen);

        if (wasDrawerOpen) {
            // The retake is deferred to `DrawerCloseListener` so it starts as the drawer finishes
            // sliding shut, not while it is still visible.
            if (exerciseActivity.closeDrawerIfOpen()) {
                exerciseActivity.addDrawerListener(new DrawerCloseListener(this, r, exerciseActivity));
            }
        } else r.run();

        return true;
    }

    private static Object createSheetTask(ExerciseActivity exerciseActivity, TestDialogBase.ExecutionMode executionMode, ExerciserHolder exerciserHolder, CopySheet dataToSave) {
        // The copy sheet from the end handler is passed straight into the replay dialog, and the
        // dialog is returned to the caller.
        return TestRetakeDialogs.createReplayDialog(exerciseActivity, exerciserHolder, dataToSave, executionMode);
    }

    @Override
    public void onRun(Activity activity, int event) {
        // A finishing activity is leaving for good, so every registration of this callback is
        // cancelled. A destroy without finishing means a new instance will follow, so the callback
        // re-registers to catch it.
        if (event == ActivityTaskScheduler.DESTROYED) {
            if (activity.isFinishing()) {
                ActivityTaskScheduler.cancelByCallback(this);
            } else retryAction.run();
            return;
        }

        // This cast requires that the launcher's activity class is an `ExerciseActivity`.
        final ExerciseActivity exerciseActivity = (ExerciseActivity) activity;

        exerciseActivity.registerResetHandler(holder -> onActivityReady(exerciseActivity, executionMode, holder));
        exerciseActivity.registerEndHandler((exerciserHolder, copySheet) -> createSheetTask(exerciseActivity, executionMode, exerciserHolder, copySheet), 0);

        retryAction.run();
    }
}
