package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;


/**
 * Dialog fragment that shows a {@link ProgressDialog}.
 * <p>
 * It can keep the screen on, lock the orientation while shown, and cancel
 * or dismiss a showing dialog when the fragment resumes.
 */
public class ProgressDialogFragment extends DialogFragment {

    /**
     * Factory helper to create and show a progress dialog with the given
     * message.
     *
     * @param activity host whose fragment manager shows the dialog
     * @param message  message to display inside the progress dialog
     * @return the created {@link ProgressDialogFragment} instance
     */
    public static ProgressDialogFragment show(FragmentActivity activity, String message) {
        final ProgressDialogFragment result = newInstance(message);
        // show is overridden below: after super it clears the dismissed flag, so a freshly shown
        // instance is not dismissed again in onStart.
        result.show(activity.getSupportFragmentManager(), "ProgressDialog");
        return result;
    }

    /**
     * The message is held only in a field and is not written to the fragment arguments.
     */
    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment result = new ProgressDialogFragment();
        result.message = message;
        return result;
    }

    /**
     * Updates the KEEP_SCREEN_ON flag on the dialog's top level decor view.
     *
     * @param dialog the dialog instance whose window holds the flag
     * @param keepScreenOn {@code true} to keep the screen on
     */
    private void applyKeepScreenOn(Dialog dialog,
                                   boolean keepScreenOn) {
        // Each missing link makes this a no-op, so keepScreenOn may be called before the
        // dialog exists.
        if (dialog == null || dialog.getWindow() == null
                || dialog.getWindow().getDecorView() == null) {
            return;
        }
        dialog.getWindow().getDecorView().setKeepScreenOn(keepScreenOn);
    }

    /**
     * When enabled, the dialog is cancelled when the fragment resumes
     * while the dialog is showing.
     */
    boolean cancelOnResume = false;
    /**
     * When enabled, the dialog is dismissed when the fragment resumes
     * while the dialog is showing.
     */
    boolean dismissOnResume = false;
    /**
     * Controls whether tapping outside of the dialog cancels it.
     */
    boolean cancelOnTouchOutside = true;
    /** Listeners that will receive callbacks when the dialog is cancelled. */
    private final List cancelListeners = new ArrayList<>();
    /** Listeners that will receive callbacks when the dialog is shown. */
    private final List showListeners = new ArrayList<>();
    /** Listeners that will receive callbacks when the dialog is dismissed. */
    private final List dismissListeners = new ArrayList<>();
    /** Whether to hold the KEEP_SCREEN_ON flag on the dialog view. */
    boolean keepScreenOn = false;
    /** Previous orientation before the dialog locked the screen. */
    int savedOrientation = -1;
    /** Indicates whether orientation locking is currently active. */
    boolean orientationLocked = false;
    /** Whether the show listeners are skipped when the fragment starts. */
    boolean suppressShowListeners = false;
    /** Indicates whether {@link #onDismiss(DialogInterface)} has been invoked. */
    private boolean dismissed = false;
    /** Whether orientation is locked when the dialog is created. */
    private boolean lockOrientation;
    /** Message displayed inside the progress dialog. */
    String message;
    boolean indeterminate = true;

    /**
     * Attaches a listener that will be invoked when the dialog is cancelled.
     *
     * @param listener cancel listener
     * @return {@code true} if the listener was not already registered
     */
    public boolean addOnCancelListener(DialogInterface.OnCancelListener listener) {
        // contains() compares with equals(), so each listener is registered at most once and
        // called once per cancel.
        if (cancelListeners.contains(listener)) {
            return false;
        }
        cancelListeners.add(listener);
        return true;
    }

    /**
     * Attaches a listener that will be invoked when the dialog is dismissed.
     *
     * @param listener dismiss listener
     * @return {@code true} if the listener was not already registered
     */
    public boolean addOnDismissListener(DialogInterface.OnDismissListener listener) {
        if (dismissListeners.contains(listener)) {
            return false;
        }
        dismissListeners.add(listener);
        return true;
    }

    /**
     * Attaches a listener that will be invoked when the dialog becomes
     * visible on screen.
     *
     * @param listener show listener
     * @return {@code true} if the listener was not already registered
     */
    public boolean addOnShowListener(DialogInterface.OnShowListener listener) {
        if (showListeners.contains(listener)) {
            return false;
        }
        showListeners.add(listener);
        return true;
    }

    /**
     * Requests cancellation of the dialog if it exists.
     *
     * @return {@code true} if a cancel request was dispatched
     */
    public boolean cancel2() {
        // Goes through Dialog.cancel(), so onCancel and the registered cancel listeners run.
        // Returns true whenever a dialog object exists, even if it is not showing.
        if (getDialog() != null) {
            getDialog().cancel();
            return true;
        }
        return false;
    }

    /**
     * Indicates whether the dialog instance currently exists and is showing.
     *
     * @return {@code true} if the hosted dialog is available and showing
     */
    public boolean isShowingDialog() {
        // Short-circuits: getDialog() is only queried when isAdded() is true.
        return isAdded() && getDialog() != null
                && getDialog().isShowing();
    }

    protected void notifyShow(Dialog dialog) {
        if (!showListeners.isEmpty()) {
            // Listeners run in registration order on the calling thread.
            for (DialogInterface.OnShowListener l : (List<DialogInterface.OnShowListener>) showListeners) {
                l.onShow(dialog);
            }
        }
    }

    /**
     * Removes an existing dismiss listener registration.
     *
     * @param listener listener to remove
     * @return {@code true} when the listener was present and removed
     */
    public boolean removeOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Removes the first equal entry; returns false when the listener was not registered.
        return dismissListeners.remove(listener);
    }

    /**
     * Restores the activity orientation to the previous state if it was
     * locked by the dialog.
     */
    void restoreOrientation() {
        final Activity activity = getActivity();
        // Without an activity nothing is restored and orientationLocked stays true, so a later
        // call can still restore.
        if (activity == null) {
            return;
        }
        // -1 is SCREEN_ORIENTATION_UNSPECIFIED, the value savedOrientation is reset to after each
        // restore.
        activity.setRequestedOrientation(savedOrientation);
        savedOrientation = -1;
        orientationLocked = false;
    }

    /**
     * Determines whether the dialog should automatically cancel upon resume.
     *
     * @param cancelOnResume new behavior flag
     * @return {@code this} for chaining
     */
    public ProgressDialogFragment setCancelOnResume(boolean cancelOnResume) {
        this.cancelOnResume = cancelOnResume;
        return this;
    }

    /**
     * Enables or disables cancelling the dialog by tapping outside of it.
     *
     * @param cancelOnTouchOutside {@code true} to allow outside taps
     * @return {@code this} for chaining
     */
    public ProgressDialogFragment setCancelOnTouchOutside(
            boolean cancelOnTouchOutside) {
        this.cancelOnTouchOutside = cancelOnTouchOutside;
        // onCreateDialog reads the field only at creation, so an existing dialog has to be updated
        // directly.
        if (getDialog() != null) {
            getDialog()
                    .setCanceledOnTouchOutside(cancelOnTouchOutside);
        }
        return this;
    }

    /**
     * Determines whether the dialog should automatically dismiss upon resume.
     *
     * @param dismissOnResume new behavior flag
     * @return {@code this} for chaining
     */
    public ProgressDialogFragment setDismissOnResume(boolean dismissOnResume) {
        this.dismissOnResume = dismissOnResume;
        return this;
    }

    /**
     * Configures whether the dialog sets the KEEP_SCREEN_ON window flag.
     *
     * @param keepScreenOn new flag value
     * @return {@code this} for chaining
     */

    public ProgressDialogFragment keepScreenOn(boolean keepScreenOn) {
        this.keepScreenOn = keepScreenOn;
        // Applied at once to the current dialog when there is one.
        applyKeepScreenOn(getDialog(), keepScreenOn);
        return this;
    }

    /**
     * Toggles orientation locking when the dialog is created.
     *
     * @param lockOrientation {@code true} to lock the device orientation
     * @return {@code this} for chaining
     */
    public ProgressDialogFragment setLockOrientation(boolean lockOrientation) {
        this.lockOrientation = lockOrientation;
        return this;
    }

    /**
     * Stores the message that should be displayed inside the native
     * {@link ProgressDialog}. The dialog is NOT refreshed automatically.
     *
     * @param message new message content
     * @return {@code this} for chaining
     */
    public ProgressDialogFragment setMessage(String message) {
        this.message = message;
        return this;
    }

    public boolean cancel() {
        return cancel2();
    }

    public ProgressDialogFragment setKeepScreenOn(boolean keepScreenOn) {
        return keepScreenOn(keepScreenOn);
    }

    public ProgressDialogFragment setOrientationLocked(boolean locked) {
        return setLockOrientation(locked);
    }

    /**
     * False keeps the dialog up against back presses and outside taps.
     */
    public ProgressDialogFragment setDismissible(boolean dismissible) {
        setCancelable(dismissible);
        return setCancelOnTouchOutside(dismissible);
    }

    /**
     * False shows a progress bar that fills up; the native dialog is indeterminate by default.
     */
    public ProgressDialogFragment setIndeterminate(boolean indeterminate) {
        this.indeterminate = indeterminate;
        if (getDialog() instanceof ProgressDialog)
            ((ProgressDialog) getDialog()).setIndeterminate(indeterminate);
        return this;
    }

    public ProgressDialogFragment setOnCancelListener(DialogInterface.OnCancelListener listener) {
        addOnCancelListener(listener);
        return this;
    }

    public ProgressDialogFragment setOnDismissListener(DialogInterface.OnDismissListener listener) {
        addOnDismissListener(listener);
        return this;
    }

    public ProgressDialogFragment hideDialog() {
        setCancelable(false);
        return this;
    }

    /**
     * Replaces all registered show listeners with the given one.
     *
     * @param listener show listener
     */
    public ProgressDialogFragment setOnShowListener(DialogInterface.OnShowListener listener) {
        // Drops every listener added through addOnShowListener, leaving only this one.
        showListeners.clear();
        showListeners.add(listener);
        return this;
    }

    /**
     * Locks the screen orientation and returns the previous value so it can
     * be restored later.
     *
     * @return the previous orientation value, or the stored one when there is no activity
     */
    public int lockOrientation() {
        // With no activity nothing is locked and the current savedOrientation is returned
        // unchanged.
        return applyOrientationLock(getActivity());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Super runs first; the registered listeners are called afterwards.
        super.onCancel(dialog);
        if (!cancelListeners.isEmpty()) {
            for (DialogInterface.OnCancelListener l : (List<DialogInterface.OnCancelListener>) cancelListeners) {
                l.onCancel(dialog);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stays true until show runs again; onStart checks it to dismiss a dialog that was already
        // dismissed.
        dismissed = true;
        if (orientationLocked) {
            restoreOrientation();
        }
        // Iterates over a copy, since a listener may unregister itself while being called.
        for (DialogInterface.OnDismissListener l : new ArrayList<DialogInterface.OnDismissListener>(dismissListeners)) {
            l.onDismiss(dialog);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            message = savedInstanceState.getString("message");
            indeterminate = savedInstanceState.getBoolean("indeterminate", true);
            cancelOnTouchOutside = savedInstanceState.getBoolean("cancelOnTouchOutside", true);
            keepScreenOn = savedInstanceState.getBoolean("keepScreenOn", false);
            lockOrientation = savedInstanceState.getBoolean("lockOrientation", false);
            cancelOnResume = savedInstanceState.getBoolean("cancelOnResume", false);
            dismissOnResume = savedInstanceState.getBoolean("dismissOnResume", false);
            suppressShowListeners = savedInstanceState.getBoolean("suppressShowListeners", false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
        outState.putBoolean("indeterminate", indeterminate);
        outState.putBoolean("cancelOnTouchOutside", cancelOnTouchOutside);
        outState.putBoolean("keepScreenOn", keepScreenOn);
        outState.putBoolean("lockOrientation", lockOrientation);
        outState.putBoolean("cancelOnResume", cancelOnResume);
        outState.putBoolean("dismissOnResume", dismissOnResume);
        outState.putBoolean("suppressShowListeners", suppressShowListeners);
    }

    @Override
    public void onDestroy() {
        // setCancelable(true) is called before super.onDestroy().
        setCancelable(true);
        super.onDestroy();

        // Restores the lock here as well, in case onDismiss did not run first. When onDismiss
        // already restored, orientationLocked is false and this is skipped.
        if (orientationLocked)
            restoreOrientation();
    }

    /**
     * Calls {@code setCancelable(false)} and, when {@code delay} is positive, calls
     * {@code setCancelable(true)} again after the delay or when the dialog is dismissed.
     *
     * @param delay time in milliseconds
     */
    public void dismissDelayed(int delay) {
        // setCancelable(false) always runs. With a delay of 0 or less, nothing here calls setCancelable(true) again.
        setCancelable(false);
        if (delay > 0) {
            // The no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one.
            final Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setCancelable(true);
                }
            }, delay);
            // Each call adds its own handler and listener, so repeated calls stack.
            addOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // The handler belongs to this call only, so clearing all its messages drops
                    // just this call's pending setCancelable(true).
                    handler.removeCallbacksAndMessages(null);
                    // Unregisters itself so it runs at most once.
                    removeOnDismissListener(this);
                    setCancelable(true);
                }
            });
        }
    }

    /**
     * Creates the native progress dialog and applies the configured flags.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // ProgressDialog.show builds and shows the dialog; getActivity() must not be null here.
        ProgressDialog pd = ProgressDialog.show(getActivity(), "", message, indeterminate);

        pd.setCanceledOnTouchOutside(cancelOnTouchOutside);
        applyKeepScreenOn(pd, keepScreenOn);

        // The lock is taken at creation, so savedOrientation holds what the activity requested
        // before the dialog appeared.
        if (lockOrientation) {
            lockOrientation();
        }
        return pd;
    }

    /**
     * Dismisses the dialog if it was already dismissed, otherwise notifies
     * the show listeners.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // A dialog dismissed earlier is dismissed again instead of announcing it as shown.
        if (dismissed) {
            dismiss();
        } else if (!suppressShowListeners) {
            notifyShow(dialog);
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
        // Reset after super.show, so a reused instance starts undismissed.
        dismissed = false;
    }

    /**
     * Locks the activity to the orientation matching its current rotation
     * and remembers the previously requested orientation.
     */
    public int applyOrientationLock(Activity activity) {
        if (activity == null) {
            return savedOrientation;
        }
        // Read before the lock changes it; this is the value restoreOrientation goes back to. A
        // second call before a restore overwrites it with the locked value.
        int requestedOrientation = activity.getRequestedOrientation();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        savedOrientation = requestedOrientation;
        orientationLocked = true;
        return requestedOrientation;
    }

    /**
     * Cancels or dismisses a showing dialog if so configured.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only acts while the dialog is showing. If both flags are set, cancel wins.
        if (isShowingDialog()) {
            if (cancelOnResume)
                cancel2();
            else if (dismissOnResume)
                dismiss();
        }
    }


}
