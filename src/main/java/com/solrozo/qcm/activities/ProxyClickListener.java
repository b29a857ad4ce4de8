/*
 * Attached to a row so that a tap anywhere on it behaves like a tap on the row's item_action view.
 * performClick runs whatever listener that view has.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter.PropertyViewHolder;

import android.view.View;

import app.resid.StringIds;

class ProxyClickListener implements View.OnClickListener {

	private final PropertyBinder listener;
	private final PropertyViewHolder holder;

	ProxyClickListener(PropertyBinder listener, PropertyViewHolder holder) {
		this.listener = listener;
		this.holder = holder;
	}

	// Forwards the click to the row's own action view.
	@Override
	public void onClick(View view) {
		holder.itemView.findViewById(StringIds.item_action).performClick();
	}
}
