/*
 * Shows a yes/no menu on the smart-choice row. The SmartChoiceCallback it creates reads this
 * listener's package-visible binder, holder and config to apply the answer.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter.PropertyViewHolder;

import android.view.View;

import com.quasatro.core.entities.QSummary;

class SmartChoiceClickListener implements View.OnClickListener {
	final QSummary.Config config;
	final PropertyViewHolder holder;
	final PropertyBinder listener;

	SmartChoiceClickListener(PropertyBinder listener, PropertyViewHolder holder, QSummary.Config config) {
		this.listener = listener;
		this.holder = holder;
		this.config = config;
	}

	@Override
	public void onClick(View view) {
		listener.activity.showYesNoMenu(holder.valueView, new SmartChoiceCallback(this));
	}
}
