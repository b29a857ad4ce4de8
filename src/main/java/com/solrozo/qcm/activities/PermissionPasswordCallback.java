/*
 * Applies the result of the unlock password dialog. The boolean sets the row and its property to
 * yes or no, the edits are saved, and on success the entered password is kept in the activity's
 * intent.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

import android.content.Intent;

import app.resid.ResourceIds;

import tuple.Pair2;

class PermissionPasswordCallback implements Callback2<Pair2<String, Boolean>> {
	private final PermissionCallback parent;

	PermissionPasswordCallback(PermissionCallback parent) {
		this.parent = parent;
	}

	public void applyPasswordResult( Pair2<String, Boolean> result) {

		// Returns early when the activity is finishing, before any view is updated or any save is
		// made.
		if (parent.parent.listener.activity.isFinishing()) return;
		parent.parent.property.value = parent.parent.listener.activity.getString(result.second ? ResourceIds.yes : ResourceIds.no);
		parent.parent.holder.valueView.setText(parent.parent.property.value);
		parent.parent.listener.activity.saveEdits();
		Intent intent = parent.parent.listener.activity.getIntent();
		if (result.second) {
			// The "ownerPassword" extra is the fallback PermissionCallback uses when no stored
			// owner password exists.
			intent.putExtra("ownerPassword", result.first);
			parent.parent.listener.activity.setIntent(intent);
		}


	}

	@Override
	public void onComplete(Pair2<String, Boolean> result) {
		 applyPasswordResult(result);
	 }
}
