/*
 * Runs a promise-producing task or watches an existing promise while showing waiting UI: after an
 * optional delay a short waiting dialog appears, and after a further delay it is swapped for a
 * long waiting dialog. Each Triplet carries a Dialog2, its message and a Long delay in
 * milliseconds. Pending steps are posted on a main-thread Handler, and the activity's orientation
 * can be locked during the wait. When the promise completes, a once-only final task cancels
 * pending steps, runs the caller's companion, dismisses both dialogs and later unlocks
 * orientation. Callers get a DecodingPromise whose results are paired with a flag telling whether
 * the long-waiting switch happened.
 */
package app.util;

import async.Dialog2;
import promise.Promise;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.util2.OrientationLocker;

import com.quasatro.core.utils.Pair;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import tasks.Task;

public class PromiseWaiter {
    /**
     * Identity pass-through that presents an existing promise as a task result.
     */
    private static Promise wrapPromise(Promise o) {
        return o;
    }

    private static Promise wrapPromiseSafe(Promise o) {
        return o;
    }

    /**
     * Same as startTaskWithWaiting with orientation locking on.
     */
    public static Promise startTask(FragmentActivity fragmentActivity, Callable task,
                                    Triplet shortWaitingUIMessageDelayTriplet,
                                    Triplet longWaitingUIMessageDelayTriplet,
                                    Runnable finalCompanion) {
        return startTaskWithWaiting(fragmentActivity, task, shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, finalCompanion, true);
    }

    /**
     * task must not be null or return null; an exception from it, including a non-Promise result,
     * becomes a failed promise. A triplet may be null, but a message without a dialog throws
     * IllegalArgumentException, and a missing delay counts as 0. A short delay of 0 shows the
     * short dialog at once, while a long delay of 0 never switches to the long dialog. If the
     * promise is already done, no dialog is shown, orientation is not locked and finalCompanion is
     * not run.
     */
    public static Promise startTaskWithWaiting(FragmentActivity fragmentActivity, Callable task,
                                               Triplet shortWaitingUIMessageDelayTriplet,
                                               Triplet longWaitingUIMessageDelayTriplet,
                                               Runnable finalCompanion, boolean orientationSafe) {
        if (task == null)
            throw new IllegalArgumentException("Unable to retrieve the task promise");

        Promise promise;

        Dialog2 shortWaitingDialog, longWaitingDialog;

        String shortWaitingMessage, longWaitingMessage;

        long shortWaitingDelay, longWaitingDelay;

        shortWaitingDialog = shortWaitingUIMessageDelayTriplet != null ? (Dialog2) shortWaitingUIMessageDelayTriplet.first : null;
        shortWaitingMessage = shortWaitingUIMessageDelayTriplet != null ? (String) shortWaitingUIMessageDelayTriplet.second : null;
        shortWaitingDelay = (shortWaitingUIMessageDelayTriplet != null && shortWaitingUIMessageDelayTriplet.third != null) ? ((Long) shortWaitingUIMessageDelayTriplet.third) : 0L;

        if (shortWaitingDialog == null && shortWaitingMessage != null)
            throw new IllegalArgumentException("Both value on shortWaitingUIMessageDelayTriplet should be either not null or null");


        longWaitingDialog = longWaitingUIMessageDelayTriplet != null ? (Dialog2) longWaitingUIMessageDelayTriplet.first : null;
        longWaitingMessage = longWaitingUIMessageDelayTriplet != null ? (String) longWaitingUIMessageDelayTriplet.second : null;
        longWaitingDelay = (longWaitingUIMessageDelayTriplet != null && longWaitingUIMessageDelayTriplet.third != null) ? ((Long) longWaitingUIMessageDelayTriplet.third) : 0L;


        if (longWaitingDialog == null && longWaitingMessage != null)
            throw new IllegalArgumentException("Both value on longWaitingUIMessageDelayTriplet should be either not null or null");

        //Get the actual async task promise
        try {
            promise = (Promise) task.call();
        } catch (Exception e) {
            e.printStackTrace();

            promise = ResultPromise.newFailedPromise(e);
        }

        // Starts false and becomes true in switchToLongWaiting; wrapWithFlag unboxes it for each
        // result, so it must always hold a Boolean.
        ParcelableHolder completed = new ParcelableHolder(false);

        if (!promise.isDone()) {
            if (orientationSafe)
                OrientationLocker.lock(fragmentActivity);

            // All delayed steps use this handler, so finishAndDismiss can cancel exactly those
            // with removeCallbacksAndMessages(null).
            Handler handler = new Handler(Looper.getMainLooper());

            Promise pendingPromise = promise;

            // A runnable task  which will do these following works:
            // dismiss the short waiting dialog and show the long one
            Runnable runnable = () -> switchToLongWaiting(completed, shortWaitingDialog, longWaitingDialog, pendingPromise, fragmentActivity, longWaitingMessage);


            // Shows the short dialog only if the promise is still pending when the delay ends, and
            // only then schedules the switch, so the long delay counts from that moment. Example:
            // delays of 500 and 3000 put the switch at about 3500 ms.
            Runnable showShortWaitingDialogTask = () -> showDelayedWaiting(pendingPromise, shortWaitingDialog, fragmentActivity, shortWaitingMessage, longWaitingDelay, handler, runnable);


            if (shortWaitingDelay > 0)
                handler.postDelayed(showShortWaitingDialogTask, shortWaitingDelay);
            else
                showShortWaitingDialogTask.run();

            // onSuccess and onComplete can both fire for one successful promise; the
            // compare-and-set lets finishAndDismiss run only once.
            AtomicBoolean finished = new AtomicBoolean(false);
            Runnable finalTask = () -> {
                if (finished.compareAndSet(false, true))
                    finishAndDismiss(handler, fragmentActivity, finalCompanion, shortWaitingDialog, longWaitingDialog, orientationSafe);
            };

            promise.onSuccess(result -> invokeOnCompleteVoid(finalTask, null));

            promise.onComplete(result -> invokeOnCompleteResult(finalTask, (Promise.PromiseResult) result));
        }

        // Built even when the promise was already done, in which case the flag stays false.
        return new DecodingPromise(promise, r -> wrapWithFlag(completed, r));

    }

    public static Promise runTask(FragmentActivity fragmentActivity, Task task,
                                  Triplet shortWaitingUIMessageDelayTriplet) {
        return runTaskWithCallbacks(fragmentActivity, task, shortWaitingUIMessageDelayTriplet, null, null);
    }

    public static Promise runTaskWithLongWaiting(FragmentActivity fragmentActivity, Task task,
                                                 Triplet shortWaitingUIMessageDelayTriplet, Triplet longWaitingUIMessageDelayTriplet) {
        return runTaskWithCallbacks(fragmentActivity, task, shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, null);
    }

    /**
     * Creating the TaskPromise inside the Callable lets startTask turn a constructor exception
     * into a failed promise.
     */
    public static Promise runTaskWithCallbacks(FragmentActivity fragmentActivity, Task task,
                                               Triplet shortWaitingUIMessageDelayTriplet, Triplet longWaitingUIMessageDelayTriplet, Runnable finalCompanion) {

        return startTask(fragmentActivity, new Callable<Promise>() {
                    @Override
                    public Promise call() {
                        return new TaskPromise(task);
                    }
                },
                shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, finalCompanion);
    }


    public static Promise waitForPromise(FragmentActivity fragmentActivity, Promise promise,
                                         Triplet shortWaitingUIMessageDelayTriplet) {
        return waitForPromiseFull(fragmentActivity, promise, shortWaitingUIMessageDelayTriplet, null, null);
    }

    public static Promise waitForPromiseLong(FragmentActivity fragmentActivity, Promise promise,
                                             Triplet shortWaitingUIMessageDelayTriplet, Triplet longWaitingUIMessageDelayTriplet) {
        return waitForPromiseFull(fragmentActivity, promise, shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, null);
    }

    public static Promise waitForPromiseFull(FragmentActivity fragmentActivity, Promise promise,
                                             Triplet shortWaitingUIMessageDelayTriplet, Triplet longWaitingUIMessageDelayTriplet,
                                             Runnable finalCompanion) {
        return startTask(fragmentActivity, () -> wrapPromise(promise), shortWaitingUIMessageDelayTriplet, longWaitingUIMessageDelayTriplet, finalCompanion);
    }

    public static Promise waitForPromiseChecked(FragmentActivity fragmentActivity, Promise promise,
                                                Triplet shortWaitingUIMessageDelayTriplet,
                                                Triplet longWaitingUIMessageDelayTriplet,
                                                Runnable finalCompanion,
                                                boolean orientationSafe) {
        return startTaskWithWaiting(fragmentActivity, () -> wrapPromiseSafe(promise), shortWaitingUIMessageDelayTriplet,
                longWaitingUIMessageDelayTriplet, finalCompanion, orientationSafe);
    }

    /**
     * Passes the two progress stages in the short and long triplet positions.
     */
    public static Promise watch(FragmentActivity fragmentActivity, Promise promise,
                                utils.ProgressStage shortWaitingStage,
                                utils.ProgressStage longWaitingStage,
                                Runnable finalCompanion,
                                boolean orientationSafe) {
        return waitForPromiseChecked(fragmentActivity, promise, shortWaitingStage, longWaitingStage, finalCompanion, orientationSafe);
    }

    /**
     * Runs on the main thread after both delays. It sets the flag first, so results report the
     * switch even when the long dialog is not shown because it is null, already showing, or the
     * promise has finished.
     */
    private static void switchToLongWaiting(ParcelableHolder completed,
                                            Dialog2 shortWaitingDialog,
                                            Dialog2 longWaitingDialog,
                                            Promise promise,
                                            FragmentActivity fragmentActivity,
                                            String longWaitingMessage) {
        completed.setValue(true);
        if (shortWaitingDialog != null && shortWaitingDialog.isShowing())
            shortWaitingDialog.dismiss();

        if (longWaitingDialog != null && !longWaitingDialog.isShowing() && !promise.isDone())
            longWaitingDialog.showMessage(fragmentActivity, longWaitingMessage, promise);

    }

    private static void showDelayedWaiting(Promise promise, Dialog2 shortWaitingDialog, FragmentActivity fragmentActivity, String shortWaitingMessage, long longWaitingDelay, Handler handler, Runnable runnable) {
        if (!promise.isDone()) {
            if (shortWaitingDialog != null)
                shortWaitingDialog.showMessage(fragmentActivity, shortWaitingMessage, promise);

            if (longWaitingDelay > 0)
                handler.postDelayed(runnable, longWaitingDelay);
        }
    }

    /**
     * Posted one second after completion, and skipped if the activity began finishing in the
     * meantime.
     */
    private static void showUnlessFinishing(FragmentActivity fragmentActivity) {
        if (!fragmentActivity.isFinishing())
            OrientationLocker.unlock(fragmentActivity);
    }

    /**
     * Cancels this handler's pending dialog steps first, so a queued short or long dialog cannot
     * appear after completion. When the activity is finishing nothing further runs: the companion
     * is skipped, the dialogs are left as they are and orientation is not unlocked. Otherwise the
     * companion runs before the dialogs are dismissed, and orientation unlocks one second later.
     */
    private static void finishAndDismiss(Handler handler,
                                         FragmentActivity fragmentActivity,
                                         Runnable runnable,
                                         Dialog2 shortWaitingDialog,
                                         Dialog2 longWaitingDialog,
                                         boolean orientationSafe) {
        handler.removeCallbacksAndMessages(null);

        if (!fragmentActivity.isFinishing()) {
            if (runnable != null)
                runnable.run();

            if (shortWaitingDialog != null && shortWaitingDialog.isShowing())
                shortWaitingDialog.dismiss();

            if (longWaitingDialog != null && longWaitingDialog.isShowing())
                longWaitingDialog.dismiss();

            if (orientationSafe) {
                // Posted after removeCallbacksAndMessages, so the unlock survives that cancel.
                handler.postDelayed(() -> showUnlessFinishing(fragmentActivity), 1000);
            }
        }
    }

    /**
     * Both adapters ignore their argument; only the shared finalTask matters.
     */
    private static void invokeOnCompleteVoid(Runnable finalTask, Void r) {
        finalTask.run();
    }

    private static void invokeOnCompleteResult(Runnable finalTask, Promise.PromiseResult r) {
        finalTask.run();
    }

    /**
     * Instance settings that waitFor passes to waitForPromiseFull; they are package-private and
     * null until assigned.
     */
    Triplet shortWaitingDelayTriplet;
    Triplet longWaitingDelayTriplet;
    Runnable completionRunnable;

    public PromiseWaiter setShortWaitingDelayTriplet(Triplet shortWaitingDelayTriplet) {
        this.shortWaitingDelayTriplet = shortWaitingDelayTriplet;
        return this;
    }

    /**
     * Pairs a result with whether the long-waiting switch had happened at the time this runs.
     */
    private static Pair wrapWithFlag(ParcelableHolder completed, Object result) {
        return new Pair(result, (boolean) completed.getValue());
    }

    public Promise waitFor(FragmentActivity fragmentActivity, Promise promise) {
        return waitForPromiseFull(fragmentActivity, promise, shortWaitingDelayTriplet, longWaitingDelayTriplet, completionRunnable);
    }

    /**
     * The callback runs when the promise resolves; the returned promise is cancelled after the
     * timeout if that has not happened.
     */
    public static Promise whenResolved(Promise promise, Promise.PromiseCallback callback, long timeout) {
        return PromiseUtils.withTimeout(promise, callback, timeout);
    }
}
