/*
 * Applies the time picked in the duration dialog to the summary's config. The pair's first value
 * is the picker mode, where 1 means per question, and the second is the chosen time. A
 * per-question time is scaled to a session total before it is stored. The per-question value is
 * also kept in the summary extras, so DurationClickListener can reopen the dialog in the same
 * mode. Finally the title fades while DurationAnimationListener relabels it.
 */
package com.solrozo.qcm.activities;

import callback.CompletionCallback;

import checkup.CheckupStrings;

import android.view.animation.CycleInterpolator;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.utils.ToolKits;

import app.dialogs.TimePickerDialog;

import tuple.Pair2;

class DurationCallback implements CompletionCallback<Pair2<Integer, TimePickerDialog.TimeValue>> {
	final DurationClickListener parent;

	DurationCallback(DurationClickListener parent) {
		this.parent = parent;
	}

	public void applyDuration( Pair2<Integer, TimePickerDialog.TimeValue> result) {
		TimePickerDialog.TimeValue value = result.second;
		QSummary summary = parent.listener.holder.getSummary();
		QSummary.Config config = summary.getConfig();
		long duration = value.toMillis();
		boolean perQuestion = result.first == 1;
		String msg = null;
		// A negative time means unlimited and is stored without scaling.
		if (duration < 0)
			config.setDuration(duration);
		else {
			// For example, 30 000 ms per question with 20 questions stores 600 000 ms. When the
			// maximum is not positive, the count is taken as 1.
			config.setDuration(perQuestion ? duration * (config.getMaxQuestionCountPerSession() > 0 ? config.getMaxQuestionCountPerSession() : 1) : duration);
		}
		if (config.getDuration() < 0) {
			msg = parent.listener.activity.getString(CheckupStrings.unlimited);
			parent.holder.valueView.setText(msg);
		} else {
			// In per-question mode the row shows the single-question time, not the stored total.
			parent.holder.valueView.setText(ToolKits.timeToString(perQuestion ? duration : config.getDuration()));
		}

		if (perQuestion) {
			// The presence of this extra marks per-question mode, and removing it returns the row
			// to total mode.
			summary.putExtra(QcmMaker.ComputeDurationConfig.computeDurationKey, duration);
		} else {
			summary.getExtras().remove(QcmMaker.ComputeDurationConfig.computeDurationKey);
		}

		// Over 2000 ms the one-cycle interpolator fades the title out and back in, and the
		// listener swaps its text at the hidden point.
		parent.holder.titleView.animate().alpha(0.0f).setInterpolator(new CycleInterpolator(1)).setDuration(2000).setUpdateListener(new DurationAnimationListener(this, perQuestion)).start();
		parent.listener.activity.saveEdits();

	}

	@Override
	public void onComplete(Pair2<Integer, TimePickerDialog.TimeValue> result) {
		 applyDuration(result);
	 }
}
