/*
 * Handles the help link inside the duration picker. A tap shows a short "opening help" toast, then
 * starts MarkdownActivity with the duration help URL read from resources. Long presses do nothing.
 */
package com.solrozo.qcm.activities;

import android.widget.Toast;

import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;

import app.events2.LinkHandler;

class DurationLinkListener implements LinkHandler.LinkClickListener {
	private final DurationClickListener parent;

	DurationLinkListener(DurationClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void onLinkClicked(String href, LinkHandler.LinkInfo linkInfo, String word) {
		ToastHelper.makeToastFromResource(parent.listener.activity, ResourceIds.opening_help, Toast.LENGTH_SHORT).show();
		MarkdownActivity.startWithUrlString(parent.listener.activity
			, parent.listener.activity.getString(ResourceIds.duration_help_url));
	}

	@Override
	public void onLongClick(String href) {
	}
}
