/*
 * An adapter for the editable answer list that adds grading feedback to its rows. It reads
 * colours, messages and the exercise from the PropositionEditableView that owns it. When a row
 * gets the failure or default colour and expected answers are displayed, it sets an error listing
 * the correct answers and fills an empty row with a placeholder. Any other colour moves the cursor
 * to the end of the text and shows or clears the duplicate warning.
 */
package com.android.quasatro.core.uis.views;

import android.widget.EditText;

import app.adapter.PropositionAdapter;
import res.CheckupStrings;
import app.util2.StringUtils;

import com.quasatro.core.entities.Qcm;

class AnswerItemCallback extends PropositionEditableRecycleView.EditPropositionAdapter {

 final PropositionEditableView editableView;

    AnswerItemCallback(PropositionEditableView editableView) {
        // EditPropositionAdapter is an inner class, so its constructor must be called through an
        // enclosing instance, here the owning view.
        editableView.super();
        this.editableView = editableView;
    }

    @Override
    protected boolean onEditorClick(PropositionAdapter.PropositionHolder viewHolder, int position) {
        // With a single row, a tap on the editor clears its text instead of passing the tap to the
        // parent adapter.
        if (getItemCount() == 1) {
            viewHolder.label.setText("");
            return true;
        }
        return super.onEditorClick(viewHolder, position);
    }

    @Override
    protected void setTextColor(PropositionAdapter.PropositionHolder viewHolder, int position, int color) {
        super.setTextColor(viewHolder, position, color);
        // correct() paints failed rows with the failure colour and the filler rows it adds with
        // the default colour.
        if (color == editableView.failureColorCode || color == editableView.defaultColor) {
            if (editableView.isDisplayGoodAnswerOnCorrection()) {
                String detailed = editableView.buildCorrectAnswersText();
                if (editableView.exercise.isCaseSensitive())
                    detailed += "\n[" + editableView.getContext().getString(CheckupStrings.caseSensitiveHint) + "]";
                String errorMessage = ((Qcm.Proposition) propositions.get(position)).getLabel();
                if (StringUtils.isEmpty(errorMessage))
                    viewHolder.label.setText(color == editableView.failureColorCode ? editableView.noAnswerErrorMessage : editableView.defaultText);
                viewHolder.label.setError(detailed);
            }
        } else {
            if (isEnabled() && viewHolder.label.getText().length() > 0 && viewHolder.label instanceof EditText)
                ((EditText) viewHolder.label).setSelection(viewHolder.label.getText().length());
            // The warning colour marks a duplicate answer in onPropositionStateChanged, so the
            // duplicate error appears; any other colour clears the error.
            if (color == editableView.warningColorCode)
                viewHolder.label.setError(editableView.emptyErrorText);
            else viewHolder.label.setError(null);


        }
    }
}
