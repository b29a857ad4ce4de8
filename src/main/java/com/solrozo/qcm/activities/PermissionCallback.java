/*
 * Handles the yes/no answer for permission protection on the current package. Yes opens the unlock
 * password dialog, whose answer goes to PermissionPasswordCallback. No tries to remove protection
 * at once with the owner password. After a removal attempt, the row is refreshed from the
 * package's actual protection state, so it reads yes again when removal failed.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

import app.resid.DrawableIds;
import app.resid.ResourceIds;

import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import app.dialogs.QcmDialogs;

import app.util2.StringUtils;

class PermissionCallback implements Callback2<Boolean> {
	/**
	 * Package-visible so that PermissionPasswordCallback and PermissionErrorCallback can reach the
	 * row, the property and the activity through it.
	 */
	final PermissionClickListener parent;

	PermissionCallback(PermissionClickListener parent) {
		this.parent = parent;
	}

	public void applyPermissionToggle( Boolean permissionEnabled) {
		QPackage qp = parent.listener.activity.getPackage();
		if (permissionEnabled) {
			// The warning part is wrapped in an HTML font tag so the dialog message shows it in
			// red.
			QcmDialogs.createUnlockPasswordDialog(parent.listener.activity, qp, parent.listener.activity.getString(ResourceIds.permission_protection_title), parent.listener.activity.getString(ResourceIds.permission_protection_message) + " <font color=\"#D6423F\">" + parent.listener.activity.getString(ResourceIds.permission_protection_warning) + "</font>", new PermissionPasswordCallback(this)
			).setMessageTextSize(parent.listener.activity.getResources().getDimension(DrawableIds.message_text_size)).clearAction();
		} else {
			QcmMaker engine = QcmMaker.getInstance2();
			try {
				String password = engine.getOwnerPasswordProvider().getPassword((QcmFile) qp);
				// Without a stored password, fall back to the one entered in this session.
				Quasatro.disablePermissionProtection(qp, StringUtils.isEmpty(password) ? parent.listener.activity.getIntent().getStringExtra("ownerPassword") : password);
				parent.listener.activity.saveEdits();
			} catch (Exception e) {
				if (e instanceof com.quasatro.core.security.SecurityManager.SecurityException) {
					QcmDialogs.createEditDialogWithCallback(parent.listener.activity, qp, null, true, new PermissionErrorCallback(this));
				}
				ToastHelper.makeToastFromResource(parent.listener.activity, ResourceIds.disable_protection_failed, Toast.LENGTH_LONG).show();
			}
			// This runs after both success and failure, so the property and the row always reflect
			// whether protection is still on.
			parent.property.value = parent.listener.activity.getString(Quasatro.isPermissionProtected(qp) ? ResourceIds.yes : ResourceIds.no);
			parent.holder.valueView.setText(parent.property.value);
		}
	}

	@Override
	public void onComplete(Boolean result) {
		 applyPermissionToggle(result);
	 }
}
