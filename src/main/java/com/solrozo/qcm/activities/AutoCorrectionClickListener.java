/*
 * Shows a yes/no menu anchored on the row's value view when the row is clicked. Its fields are
 * package-visible so the AutoCorrectionCallback it hands over can reach the binder, holder and
 * config once an answer comes back.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter.PropertyViewHolder;

import android.view.View;

import com.quasatro.core.entities.QSummary;

class AutoCorrectionClickListener implements View.OnClickListener {
	final PropertyBinder listener;
	final PropertyViewHolder holder;
	final QSummary.Config config;

	AutoCorrectionClickListener(PropertyBinder listener, PropertyViewHolder holder, QSummary.Config config) {
		this.listener = listener;
		this.holder = holder;
		this.config = config;
	}

	@Override
	public void onClick(View view) {
		listener.activity.showYesNoMenu(holder.valueView, new AutoCorrectionCallback(this));
	}
}
