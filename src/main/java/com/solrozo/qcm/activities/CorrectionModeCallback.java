/*
 * Receives the correction mode picked from the activity's order menu as an integer. It shows that
 * mode's label in the row, writes the mode into the config and saves the edits.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

import app.util.CommonUtils;

class CorrectionModeCallback implements Callback2<Integer> {
	private final CorrectionModeClickListener parent;

	CorrectionModeCallback(CorrectionModeClickListener parent) {
		this.parent = parent;
	}

	public void applyCorrectionMode( Integer result) {
		// The label is looked up from the same integer that is stored, so the row text and the
		// config stay in step.
		parent.holder.valueView.setText(CommonUtils.getShowCorrectionLabel(parent.listener.activity, result.intValue()));
		parent.config.setShowCorrectionMode(result.intValue());
		parent.listener.activity.saveEdits();
		
	}

	@Override
	public void onComplete(Integer result) {
		 applyCorrectionMode(result);
	 }
}
