/*
 * Opens a one-line numeric input dialog for the code version, pre-filled with the current value.
 * VersionCallback receives the entered text and applies it.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter.PropertyViewHolder;

import app.dialog.ChoiceDialog;

import android.text.InputType;
import android.view.View;

import app.resid.ResourceIds;

import com.quasatro.core.entities.QSummary;

class VersionClickListener implements View.OnClickListener {
	final QSummary.Config config;
	final PropertyViewHolder holder;
	final PropertyBinder listener;

	VersionClickListener(PropertyBinder listener, PropertyViewHolder holder, QSummary.Config config) {
		this.listener = listener;
		this.holder = holder;
		this.config = config;
	}

	@Override
	public void onClick(View view) {
		ChoiceDialog dialog = ChoiceDialog.create(listener.activity
			, listener.activity.getString(ResourceIds.code_version_title)
			, null
			, null
			, listener.activity.getString(ResourceIds.code_version_hint), new VersionCallback(this));
		// String concatenation turns the stored int into the starting text, so a version of 3
		// appears as "3".
		dialog.setInputText("" + config.getCodeVersion());
		// The number input type requests a numeric keyboard, which matches the integer parse done
		// in VersionCallback.
		dialog.setInputType(InputType.TYPE_CLASS_NUMBER);
		dialog.setInputHint(listener.activity.getString(ResourceIds.code_version_hint));
		dialog.setInputMaxLines(1);

	}
}
