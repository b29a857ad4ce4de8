/*
 * Reopens the options dialog for the same file and completion when the failure popup's retry is
 * clicked.
 */
package app.dialogs;

import android.view.View;

class RetryClickListener implements View.OnClickListener {

  final GenerateCallback outer;

  RetryClickListener(final GenerateCallback callback) {
    outer = callback;
  }

  @Override
  public void onClick(View v) {
    QcmOptionsDialog.build(outer.activity, outer.owner.file, outer.owner.completion);
  }
}
