/*
 * Watches the title fade started by DurationCallback. Once the animation has played 500 ms, it
 * relabels the title as a per-question or a total duration.
 */
package com.solrozo.qcm.activities;

import android.animation.ValueAnimator;

import app.resid.ResourceIds;

class DurationAnimationListener implements ValueAnimator.AnimatorUpdateListener {
	private final DurationCallback parent;
	private final boolean perQuestion;
	/**
	 * Update callbacks keep firing after 500 ms, so this flag limits the swap to one setText call.
	 */
	private boolean textSwitched = false;

	DurationAnimationListener(DurationCallback parent, boolean perQuestion) {
		super();
		this.parent = parent;
		this.perQuestion = perQuestion;
	}

	// Swaps the title once, while the fade-out hides it.
	@Override
	public void onAnimationUpdate(ValueAnimator anim) {
		// 500 ms is a quarter of the 2000 ms animation, where the one-cycle sine interpolation
		// drives alpha fully to 0.
		if (anim.getCurrentPlayTime() >= 500 && !textSwitched) {
			parent.parent.holder.titleView.setText(perQuestion ? ResourceIds.duration_per_question : ResourceIds.duration_total);
			textSwitched = true;
		}
	}
}
