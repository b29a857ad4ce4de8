/*
 * Applies the random-mode answer to the row and the config, then saves. It also keeps the extra
 * "maxRandom" row in step, inserting or removing it at position 2 of the binder's adapter.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;

import app.resid.ResourceIds;

import com.android.quasatro.core.entities.Property;

class RandomEnableCallback implements Callback2<Boolean> {
	private final RandomEnableClickListener parent;

	RandomEnableCallback(RandomEnableClickListener parent) {
		this.parent = parent;
	}

	public void applyRandomEnable( Boolean randomEnable) {
		parent.holder.valueView.setText(randomEnable ? ResourceIds.yes : ResourceIds.no);
		parent.config.setRandomEnable(randomEnable);
		parent.listener.activity.saveEdits();
		// Position 2 holds the extra "maxRandom" row while random mode is on.
		if (randomEnable) {
			// Checking the extra first keeps a repeated yes from inserting a second row.
			if (!"maxRandom".equals(((Property) parent.listener.holder.getAdapter().getItem(2)).getExtra())) {
				// The new row starts from the config's current maximum question count.
				parent.listener.holder.getAdapter().insertItem(2, Property.create(parent.listener.activity.getString(ResourceIds.max_random_questions), "" + parent.config.getMaxQuestionCountPerSession(), "maxRandom"));
			}
		} else if ("maxRandom".equals(((Property) parent.listener.holder.getAdapter().getItem(2)).getExtra())) {
			parent.listener.holder.getAdapter().removeItemAt(2);
		}

	}

	@Override
	public void onComplete(Boolean result) {
		 applyRandomEnable(result);
	 }
}
