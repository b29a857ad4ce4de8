/*
 * Applies the yes/no answer for smart choice. It shows yes or no in the row, stores the flag in
 * the config and then saves the edits.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

import app.resid.ResourceIds;

class SmartChoiceCallback implements Callback2<Boolean> {
	
	private final SmartChoiceClickListener parent;

	SmartChoiceCallback(SmartChoiceClickListener parent) {
		this.parent = parent;
	}

	public void applySmartChoice( Boolean smartEnabled ) {
		parent.holder.valueView.setText(smartEnabled ? ResourceIds.yes : ResourceIds.no);
		parent.config.setSmartChoiceEnable(smartEnabled);
		parent.listener.activity.saveEdits();
		
	}

	@Override
	public void onComplete(Boolean result) {
		 applySmartChoice(result);
	 }
}
