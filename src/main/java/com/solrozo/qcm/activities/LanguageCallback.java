/*
 * Applies the language picked from the menu. The returned string is shown in the row and stored in
 * the config unchanged, and then the edits are saved.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

class LanguageCallback implements Callback2<String> {
	private final LanguageClickListener parent;

	LanguageCallback(LanguageClickListener parent) {
		this.parent = parent;
	}

	public void applyLanguage( String result) {
		parent.holder.valueView.setText(result);
		parent.config.setLanguage(result);
		parent.listener.activity.saveEdits();
		
	}

	@Override
	public void onComplete(String result) {
		 applyLanguage(result);
	 }
}
