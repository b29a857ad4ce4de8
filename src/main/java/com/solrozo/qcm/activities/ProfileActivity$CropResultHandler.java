/*
 * Receives the finished crop from CropDialog, shows the cropped bitmap in the activity's picture
 * view as a preview, and asks through a long snackbar whether to keep it. Nothing is written here:
 * the snackbar's CropSnackbarCallback holds this handler and the result, and saves or reverts when
 * the snackbar goes away. While the snackbar is up, touches on the picture go to onSnackbarTouch.
 * picturePath is the URI string used as the cache key, and pictureFile is the file a kept crop
 * overwrites.
 */
package com.solrozo.qcm.activities;

import app.dialog.CropDialog;
import app.resid.core.R;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.canhub.cropper.CropImageView;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;

class ProfileActivity$CropResultHandler implements CropDialog.CropCallback {
  final File pictureFile;

  final String picturePath;

  final ProfileActivity activity;

  public ProfileActivity$CropResultHandler(ProfileActivity activity, 
      String takenPicturePath, File pictureFile) {
    this.activity = activity;
    this.picturePath = takenPicturePath;
    this.pictureFile = pictureFile;
  }

  /**
   * Shows the tip toast only on ACTION_UP, so a tap gives one toast. Returning isShown() consumes
   * touches only while the snackbar is visible, which keeps them from reaching the picture view's
   * click listener during that time.
   */
  private boolean onSnackbarTouch(Snackbar snackbar, View v,
      MotionEvent event) {
    if (event.getAction() == MotionEvent.ACTION_UP) {
      ToastHelper
          .makeToastFromResource(activity, R.string.tip_picture_dismiss,
                  Toast.LENGTH_SHORT).show();
    }
    return snackbar.isShown();
  }

  /**
   * Called by the snackbar callback after the action button was used.
   */
  public void showMessage() {
    ToastHelper.makeToastFromResource(activity, R.string.msg_cropped_success,
            Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onCropComplete(final CropImageView cropImageView,
      final CropImageView.CropResult result) {
    // Preview only: the file and cache are untouched until the snackbar is dismissed.
    activity.pictureView
        .setImageBitmap(result.getBitmap());
    final Snackbar snackbar=Snackbar.make(activity.pictureView, R.string.title_keep_cropped_picture, Snackbar.LENGTH_LONG);
    // The lambda captures this snackbar so the touch handler can check whether it is still
    // showing.
    activity.pictureView.setOnTouchListener((v,e)->onSnackbarTouch(snackbar, v, e));
    snackbar.addCallback(new ProfileActivity$CropResultHandler$CropSnackbarCallback(this, result));
    snackbar.setAction(R.string.action_dismiss, new ProfileActivity$CropResultHandler$DismissClickListener());
    snackbar.show();
  }
}
