/*
 * Shows the language menu on the value view when the row is clicked. The LanguageCallback it
 * creates reads this listener's package-visible binder, holder and config to apply the choice.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter.PropertyViewHolder;

import android.view.View;

import com.quasatro.core.entities.QSummary;

class LanguageClickListener implements View.OnClickListener {
	final PropertyBinder listener;
	final PropertyViewHolder holder;
	final QSummary.Config config;

	LanguageClickListener(PropertyBinder listener, PropertyViewHolder holder, QSummary.Config config) {
		this.listener = listener;
		this.holder = holder;
		this.config = config;
	}

	@Override
	public void onClick(View view) {
		listener.activity.showLanguageMenu(holder.valueView, new LanguageCallback(this));
	}
}
