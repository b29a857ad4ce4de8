/*
 * Handles the end of a generation promise: on failure it shows a popup whose retry button reopens
 * the options dialog, and on success it refreshes the activity's options menu.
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

  GenerateCallback(final QcmOptionsDialog owner, final FragmentActivity activity, final ProgressDialogFragment progress) {
    this.owner = owner;
    this.activity = activity;
    this.progress = progress;
  }

  @Override
  public void onPromise(Object result) {
    Promise promise = (Promise) result;
    {
      if (promise != null) {
        if (!promise.isSucceeded()) {
          PopupHelper.show(activity, activity.getString(StringIds.compat_generation_failed_title), activity.getString(StringIds.compat_generation_failed_message), new RetryClickListener(this), null);
        } else {
          activity.invalidateOptionsMenu();
        }
      }
      // The progress dialog is cancelled in every case, including a null promise.
      progress.cancel();

    }
  }
}
