/*
 * Shows a yes/no menu on the permission row. The PermissionCallback it creates uses this
 * listener's binder and holder, plus the row's Property, whose value it rewrites.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter.PropertyViewHolder;

import android.view.View;

import com.android.quasatro.core.entities.Property;

class PermissionClickListener implements View.OnClickListener {

	final PropertyBinder listener;
	final PropertyViewHolder holder;
	final Property property;

	PermissionClickListener(PropertyBinder listener, PropertyViewHolder holder, Property property) {
		this.listener = listener;
		this.holder = holder;
		this.property = property;
	}

	@Override
	public void onClick(View view) {
		listener.activity.showYesNoMenu(holder.valueView, new PermissionCallback(this));
	}
}
