/*
 * On click, opens the activity's package menu anchored on the clicked view, for the package held
 * by the binder's holder.
 */
package com.solrozo.qcm.activities;

import android.view.View;

 class ItemActionClickListener implements View.OnClickListener {
	private final PropertyBinder listener;

	ItemActionClickListener(PropertyBinder listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View view) {
		listener.activity.showQcmMenu(view, listener.holder.getPackage());
	}
}
