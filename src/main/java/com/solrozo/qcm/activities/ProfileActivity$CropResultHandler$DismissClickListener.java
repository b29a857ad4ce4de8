package com.solrozo.qcm.activities;

import android.view.View;

/**
 * Clicking a snackbar action dismisses it with DISMISS_EVENT_ACTION, which the crop callback reads
 * as rejection.
 */
class ProfileActivity$CropResultHandler$DismissClickListener implements       View.OnClickListener {
  // The action only dismisses the snackbar.
  @Override
  public void onClick(View v) {
  }
}
