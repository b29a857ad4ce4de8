/*
 * Shows the activity's order menu on the value view when the correction-mode row is clicked. It
 * hands over a CorrectionModeCallback, which reads this listener's binder, holder and config to
 * apply the pick.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter.PropertyViewHolder;

import android.view.View;

import com.quasatro.core.entities.QSummary;

class CorrectionModeClickListener implements View.OnClickListener {
	final PropertyBinder listener;
	final PropertyViewHolder holder;
	final QSummary.Config config;

	CorrectionModeClickListener(PropertyBinder listener, PropertyViewHolder holder, QSummary.Config config) {
		this.listener = listener;
		this.holder = holder;
		this.config = config;
	}

	@Override
	public void onClick(View view) {
		listener.activity.showOrderMenu(holder.valueView, new CorrectionModeCallback(this));
	}
}
