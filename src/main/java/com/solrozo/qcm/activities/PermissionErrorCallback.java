/*
 * Handles the result of the edit dialog opened after a failed protection removal. It saves the
 * edits only when the pair's boolean is true; otherwise it does nothing.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

import java.io.File;

import tuple.Pair2;

class PermissionErrorCallback implements Callback2<Pair2<File, Boolean>> {
	private final PermissionCallback parent;

	PermissionErrorCallback(PermissionCallback parent) {
		this.parent = parent;
	}

	public void applyErrorResult( Pair2<File, Boolean> result) {
		if (result.second) {
			parent.parent.listener.activity.saveEdits();
		}

	}

	@Override
	public void onComplete(Pair2<File, Boolean> result) {
		 applyErrorResult(result);
	 }
}
