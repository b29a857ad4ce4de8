/*
 * Stores the filter chosen in the type menu in two places, the activity's analytics and the
 * summary's "supports" extra, then saves. The row text is not changed here.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

class SupportsCallback implements Callback2<String> {
	private final SupportsClickListener parent;

	SupportsCallback(SupportsClickListener parent) {
		this.parent = parent;
	}

	public void applySupports( String result ) {
		parent.listener.activity.analytics.setSupports(result);
		parent.listener.activity.getPackage().getSummary().putExtra("supports", result);
		parent.listener.activity.saveEdits();


	}

	@Override
	public void onComplete(String result) {
		 applySupports(result);
	 }
}
