/*
 * Decides, when the "keep cropped picture" snackbar goes away, whether the crop is kept or thrown
 * away. On any dismissal other than its action button, the cropped bitmap is PNG-encoded, written
 * over the handler's picture file and put into the loader's picture cache under the handler's
 * path. After an action-button dismissal, the bitmap is recycled and the stored picture is
 * reloaded into the view. The handler supplies the activity, path and file, and onShown and
 * onDismissed keep the activity's snackbarShowing flag in step with the snackbar.
 */
package com.solrozo.qcm.activities;

import android.graphics.Bitmap;
import android.widget.Toast;

import app.events2.ImageLoader;
import app.resid.core.R;
import app.util2.StreamUtils;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.canhub.cropper.CropImageView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

class ProfileActivity$CropResultHandler$CropSnackbarCallback extends
    BaseTransientBottomBar.BaseCallback<Snackbar> {
  final ProfileActivity$CropResultHandler handler;

  final CropImageView.CropResult result;

  ProfileActivity$CropResultHandler$CropSnackbarCallback(ProfileActivity$CropResultHandler handler,
      CropImageView.CropResult result) {
    this.handler = handler;
    this.result = result;
  }

  @Override
  public void onDismissed(Snackbar snackbar, int event) {
    ImageLoader imageLoader = handler.activity.getProfileManager();
    // Removes the touch listener that onCropComplete installed, so taps on the picture stop
    // producing the tip toast whichever way the snackbar ended.
    handler.activity.pictureView.setOnTouchListener(null);
    if (event != DISMISS_EVENT_ACTION) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // The bitmap is encoded into memory first, so the file write below only copies bytes.
      result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
      Bitmap picture;
      try {
        // rememberPicture ignores empty paths; here it registers the picture path with the cache
        // before the file is replaced.
        handler.activity.rememberPicture(handler.picturePath);

        InputStream input = new ByteArrayInputStream(out.toByteArray());
        final Bitmap toRemember = result.getBitmap();
        // Write the cropped picture over the profile picture file
        StreamUtils.copyStream(input, new FileOutputStream(
                handler.pictureFile));
        // The cache receives the in-memory cropped bitmap, not the encoded PNG bytes, keyed by the
        // same path the file was loaded from.
        picture = (Bitmap) imageLoader.getPictureCache().rememberBitmap(handler.picturePath,
                toRemember);

        if (!handler.activity.isFinishing()) {
          System.out.println("image:" + picture);
          ToastHelper.makeToastFromResource(handler.activity, R.string.msg_picture_saved,
                  Toast.LENGTH_SHORT).show();
        }
      } catch (IOException e) {
        e.printStackTrace();
        // On a write failure the view is reloaded from picturePath, so it no longer shows the
        // unsaved crop preview.
        imageLoader.display(handler.picturePath, handler.activity.pictureView);
        if (!handler.activity.isFinishing()) {
          ToastHelper.makeToastFromResource(handler.activity, R.string.errorOccurred,
                  Toast.LENGTH_SHORT).show();
        }
      }
    } else {
      // The action was tapped: the cropped bitmap is recycled and must not be drawn again, which
      // is why the view is reloaded straight after.
      result.getBitmap().recycle();
      imageLoader.display(handler.picturePath, handler.activity.pictureView);
      handler.showMessage();
    }
    // Cleared on both branches, matching the true set in onShown.
    handler.activity.snackbarShowing = false;
  }

  @Override
  public void onShown(Snackbar snackbar) {
    handler.activity.snackbarShowing = true;
  }
}
