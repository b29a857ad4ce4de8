/*
 * Opens a one-line numeric input dialog for the maximum number of questions per session,
 * pre-filled with the current value. MaxQuestionCallback receives the entered text and applies it.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter.PropertyViewHolder;

import app.dialog.ChoiceDialog;

import android.text.InputType;
import android.view.View;

import app.resid.ResourceIds;

import com.quasatro.core.entities.QSummary;

class MaxQuestionClickListener implements View.OnClickListener {
	final QSummary.Config config;
	final PropertyViewHolder holder;
	final PropertyBinder listener;

	MaxQuestionClickListener(PropertyBinder listener, PropertyViewHolder holder, QSummary.Config config) {
		this.listener = listener;
		this.holder = holder;
		this.config = config;
	}

	@Override
	public void onClick(View view) {
		ChoiceDialog dialog = ChoiceDialog.create(listener.activity
			, listener.activity.getString(ResourceIds.max_question_count_title)
			, null
			, null
			, listener.activity.getString(ResourceIds.max_question_count_hint), new MaxQuestionCallback(this));
		// String concatenation turns the stored int into the starting text, so 20 becomes "20".
		dialog.setInputText("" + config.getMaxQuestionCountPerSession());
		// The number input type requests a numeric keyboard, which matches the integer parse done
		// in MaxQuestionCallback.
		dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.setInputHint(listener.activity.getString(ResourceIds.max_question_count_hint));
		dialog.setInputMaxLines(1);
	}
}
