/*
 * Completion handler for the compatibility generation started by QcmOptionsDialog. A failed
 * promise shows a popup whose retry action reopens the options dialog; success refreshes the
 * activity's options menu.
 */
package app.dialogs;

import androidx.fragment.app.FragmentActivity;

import promise.Promise;
import ui.decor.PopupHelper;
import app.dialog.ProgressDialogFragment;
import app.resid.StringIds;

class GenerateCallback implements Promise.PromiseCallback {

  final QcmOptionsDialog owner;
  final FragmentActivity activity;
  final ProgressDialogFragment progress;

  GenerateCallback(final QcmOptionsDialog owner1, final FragmentActivity activity1, final ProgressDialogFragment progress1) {
    owner = owner1;
    activity = activity1;
    progress = progress1;
  }

  @Override
  public void onPromise(Object p1) {
    Promise promise = (Promise) p1;
    {
      // A null promise skips both branches, but the progress dialog is still cancelled.
      if (promise != null) {
        if (!promise.isSucceeded()) {
          PopupHelper.show(activity, activity.getString(StringIds.compat_generation_failed_title), activity.getString(StringIds.compat_generation_failed_message), new RetryClickListener(this), null);
        } else {
          activity.invalidateOptionsMenu();
        }
      }
      progress.cancel();

    }
  }
}
