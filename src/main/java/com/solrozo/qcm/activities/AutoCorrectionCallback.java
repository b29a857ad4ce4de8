/*
 * Applies the yes/no answer from the menu opened by AutoCorrectionClickListener. It first shows
 * the answer in the row, then stores the flag in the shared config, and finally saves the
 * activity's edits.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

import app.resid.ResourceIds;

class AutoCorrectionCallback implements Callback2<Boolean> {
	private final AutoCorrectionClickListener parent;

	AutoCorrectionCallback(AutoCorrectionClickListener parent) {
		this.parent = parent;
	}

	public void applyAutoCorrection( Boolean result) {
		parent.holder.valueView.setText(result ? ResourceIds.yes : ResourceIds.no);
		parent.config.setAutoCorrectionEnable(result);
		parent.listener.activity.saveEdits();
		
	}

	@Override
	public void onComplete(Boolean result) {
		 applyAutoCorrection(result);
	 }
}
