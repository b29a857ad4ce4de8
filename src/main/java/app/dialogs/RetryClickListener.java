/*
 * Retry action on the failure popup: opens a fresh options dialog for the same file and completion
 * callback.
 */
package app.dialogs;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

  final GenerateCallback outer;

  RetryClickListener(final GenerateCallback ctx) {
    outer = ctx;
  }

  @Override
  public void onClick(View p1) {
    QcmOptionsDialog.build(outer.activity, outer.owner.file, outer.owner.completion);
  }
}
