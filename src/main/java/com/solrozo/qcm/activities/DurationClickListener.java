/*
 * Opens the time picker for the session duration. It reads the stored total and, when a
 * per-question extra exists, converts the total back to one question's time, so the picker shows
 * the value the user entered. DurationCallback applies the result, and DurationLinkListener
 * handles the dialog's help link.
 */
package com.solrozo.qcm.activities;

import app.adapter.PropertyAdapter.PropertyViewHolder;

import android.view.View;

import app.dialogs.TimePickerDialog;

import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.entities.QSummary;

class DurationClickListener implements View.OnClickListener {
	private final QSummary.Config config;
	private final QSummary summary;
	final PropertyViewHolder holder;
	final PropertyBinder listener;

	DurationClickListener(PropertyBinder listener, QSummary.Config config, QSummary summary, PropertyViewHolder holder) {
		this.listener = listener;
		this.config = config;
		this.summary = summary;
		this.holder = holder;
	}

	@Override
	public void onClick(View view) {
		long duration = config.getDuration();
		// Returns -1 when the extra is absent, which keeps the picker in total mode.
		int computeDuration = summary.getExtras().getInt(QcmMaker.ComputeDurationConfig.computeDurationKey, -1);
		int maxQuestion = config.getMaxQuestionCountPerSession();
		boolean perQuestion = false;
		// A per-question timer is edited as the duration of a single question.
		if (computeDuration > 0) {
			perQuestion = true;
			// For example, a stored 600 000 ms over 20 questions reopens as 30 000 ms. Without a
			// positive maximum, the saved per-question value is used.
			duration = maxQuestion > 0 ? duration / maxQuestion : computeDuration;
			// A zero or negative result, such as from integer division of a small total or from an
			// unlimited negative total, is raised to 1 ms.
			if (duration <= 0) {
				duration = 1;
			}
		}
		// Mode 1 opens the picker per question and mode 0 as a total, and DurationCallback reads
		// the same code back.
		TimePickerDialog dialog = TimePickerDialog.newInstance(listener.activity
			, perQuestion ? 1 : 0
			, duration
			, new DurationCallback(this));
		dialog.setLinkListener(new DurationLinkListener(this));
	}
}
