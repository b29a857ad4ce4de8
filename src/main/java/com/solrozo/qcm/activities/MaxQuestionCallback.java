/*
 * Applies the typed maximum question count. The raw text goes to the row, its integer value parsed
 * by StringUtils2 goes to the config, and then the edits are saved.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

import app.util2.StringUtils2;

class MaxQuestionCallback implements Callback2<String> {
	private final MaxQuestionClickListener parent;

	MaxQuestionCallback(MaxQuestionClickListener parent) {
		this.parent = parent;
	}

	public void applyMaxQuestions( String result) {
		parent.holder.valueView.setText(result);
		parent.config.setMaxQuestionCountPerSession(StringUtils2.stringToInt(result));
		parent.listener.activity.saveEdits();
		
	}

	@Override
	public void onComplete(String result) {
		 applyMaxQuestions(result);
	 }
}
