/*
 * Shows the activity's type filter on the row's value view. SupportsCallback records the choice
 * through the binder, which is the only field it needs.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter.PropertyViewHolder;

import android.view.View;

class SupportsClickListener implements View.OnClickListener {
	final PropertyBinder listener;
	private final PropertyViewHolder holder;

	SupportsClickListener(PropertyBinder listener, PropertyViewHolder holder) {
		this.listener = listener;
		this.holder = holder;
	}

	@Override
	public void onClick(View view) {
		listener.activity.showTypeFilter(holder.valueView, new SupportsCallback(this));
	}
}
