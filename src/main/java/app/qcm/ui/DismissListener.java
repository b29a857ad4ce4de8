/*
 * Click listener for the cancel action on the crop snackbar, holding the crop handler.
 */
package app.qcm.ui;

import android.view.View;

class DismissListener implements View.OnClickListener {
    final CropResultHandler handler;

    DismissListener(CropResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(View v) {
    }
}
