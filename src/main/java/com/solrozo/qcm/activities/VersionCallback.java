/*
 * Applies the typed code version. The raw text is shown in the row, its integer value parsed by
 * StringUtils2 is stored in the config, and then the edits are saved.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

import app.util2.StringUtils2;

class VersionCallback implements Callback2<String> {
	private final VersionClickListener parent;

	VersionCallback(VersionClickListener parent) {
		this.parent = parent;
	}

	public void applyVersion( String result) {
		parent.holder.valueView.setText(result);
		parent.config.setCodeVersion(StringUtils2.stringToInt(result));
		parent.listener.activity.saveEdits();
		
	}

	@Override
	public void onComplete(String result) {
		 applyVersion(result);
	 }
}
