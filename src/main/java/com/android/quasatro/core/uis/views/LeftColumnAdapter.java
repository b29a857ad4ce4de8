/*
 * Sets the color of one row in the left matching column, and once a result color is applied it
 * makes the row's label focusable and clickable. When the host view shows good answers, an empty
 * label gets its 1-based row number with a cross mark or a check mark.
 */
package com.android.quasatro.core.uis.views;

import android.text.TextUtils;

import app.adapter.PropositionAdapter;

class LeftColumnAdapter extends MatchColumnView.ColumnAdapter {

    final MatchColumnView matchColumnView;

    LeftColumnAdapter(MatchColumnView matchColumnView, int dragFlag) {
        matchColumnView.super(dragFlag);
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

        // The number written here is the left row position plus one, so row 2 shows "(3)" with a
        // mark. The right column uses the same numbering for its hints. A label that already has
        // text is left unchanged.
        if (matchColumnView.isDisplayGoodAnswer())
            if (color == matchColumnView.answerFailureColor) {
                if (TextUtils.isEmpty(holder.label.getText()))
                    holder.label.setText("(" + (position + 1) + ")\u2718");
            } else if (color == matchColumnView.answerFullSuccessColor) {
                if (TextUtils.isEmpty(holder.label.getText()))
                    holder.label.setText("(" + (position + 1) + ")\u2714");
            } else
                holder.label.setError(null);
        else
            holder.label.setError(null);
    }
}
