/*
 * Sets the color of one row in the right matching column and makes its label focusable and
 * clickable once a result color is applied. When the host shows good answers, a failed row is
 * looked up in the host's right-to-left expected pairs to show which left item it belongs with.
 * That item appears either as its 1-based left row number or as error text holding its label. A
 * successful row with an empty label gets a check mark, numbered when the left item in the same
 * row has no label.
 */
package com.android.quasatro.core.uis.views;

import android.text.TextUtils;

import app.adapter.PropositionAdapter;

import com.quasatro.core.entities.Qcm;

import java.util.Map;
import java.util.Set;

class RightColumnAdapter extends MatchColumnView.ColumnAdapter {

    final MatchColumnView matchColumnView;

    RightColumnAdapter(MatchColumnView matchColumnView, int layoutId, int dragFlag) {
        matchColumnView.super(layoutId, dragFlag);
        this.matchColumnView = matchColumnView;
    }

    @Override
    protected void setTextColor(PropositionAdapter.PropositionHolder holder, int position, int color) {
        super.setTextColor(holder, position, color);
        if (color == matchColumnView.answerFailureColor || color == matchColumnView.answerPartialSuccessColor || color == matchColumnView.answerFullSuccessColor) {
            holder.label.setFocusableInTouchMode(true);
            holder.label.setFocusable(true);
            holder.label.setClickable(true);
            holder.label.setFocusableInTouchMode(true);
        }

        if (matchColumnView.isDisplayGoodAnswer()) {
            if (color == matchColumnView.answerFailureColor) {
                Qcm.Proposition leftChild = getProposition(position);
                // Each entry's key is compared with this row's proposition after its truth is
                // forced to true, and a non-matching entry sets it back to false. The row's flag
                // therefore ends true only if the last entry checked matched.
                for (Map.Entry entry : (Set<Map.Entry>) matchColumnView.rightPairs.entrySet()) {
                    leftChild.setTruth(true);
                    if (leftChild.sameAs((Qcm.Proposition) entry.getKey())) {
                        Qcm.Proposition correct = (Qcm.Proposition) entry.getValue();
                        // An unlabeled expected item is shown by its left row number, so left
                        // index 2 shows "(3)" with a cross mark. A labeled one becomes the label's
                        // error text, with a lone cross mark if this row has no label.
                        if (TextUtils.isEmpty(correct.getLabel())) {
                            int correctPosition = matchColumnView.indexOfProposition(correct);
                            holder.label.setText("(" + (correctPosition + 1) + ")\u2718");
                        } else {
                            if (TextUtils.isEmpty(leftChild.getLabel()))
                                holder.label.setText("\u2718");
                            holder.label.setError(correct.getLabel());
                        }
                    } else {
                        leftChild.setTruth(false);
                    }
                }
            } else if (color == matchColumnView.answerFullSuccessColor) {
                // Only an empty label is filled. As in the left column, the number is this row's
                // position plus one.
                if (TextUtils.isEmpty(holder.label.getText())) {
                    Qcm.Proposition leftChild = matchColumnView.leftAdapter.getProposition(position);
                    if (TextUtils.isEmpty(leftChild.getLabel()))
                        holder.label.setText("(" + (position + 1) + ")\u2714");
                    else
                        holder.label.setText("\u2714");
                }

            }
        } else {
            holder.label.setError(null);
        }
    }
}
