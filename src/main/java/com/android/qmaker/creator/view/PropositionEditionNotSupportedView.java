/*
 * A text view that shows a fixed "type not supported" message where a proposition editor would go,
 * while still meeting the PropositionEditionHandler contract so callers can handle it like any
 * other editor. It only stores and returns the proposition list it is given; the listener, input
 * toggle, reset, refresh, clear and append calls do nothing.
 */
package com.android.qmaker.creator.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.android.quasatro.core.interfaces.PropositionEditionHandler;
import com.android.quasatro.core.interfaces.PropositionStateChangeListener;
import com.android.qmaker.creator.R;
import com.quasatro.core.entities.Qcm;

import java.util.List;

public class PropositionEditionNotSupportedView extends AppCompatTextView implements PropositionEditionHandler {

    /**
     * Holds the reference passed to setProposition as-is, so getPropositions returns that same
     * list object, or null if nothing was set yet.
     */
    List<Qcm.Proposition> propositions;

    public PropositionEditionNotSupportedView(Context context) {
        this(context, null);
    }

    public PropositionEditionNotSupportedView(Context context, @Nullable AttributeSet attrs) {
        // Chains to the three-argument constructor with the platform text view style, so the view
        // is styled like an ordinary TextView when no style is given.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public PropositionEditionNotSupportedView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setText(R.string.message_error_qcm_proposition_type_not_supported);

        // The single-argument setTextSize is in scaled pixels, while the padding below is in raw
        // pixels.
        setTextSize(22);
        setPadding(50, 0, 50, 0);
    }


    @Override
    public void setPropositionStateChangeListener(@Nullable PropositionStateChangeListener listener) {

    }

    @Override
    public void setInputEnable(boolean enable) {

    }

    @Override
    public void setProposition(List<Qcm.Proposition> propositions) {
        this.propositions = propositions;
    }


    @Override
    public List<Qcm.Proposition> getPropositions() {
        return propositions;
    }

    @Override
    public void reset() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void clear() {

    }

    @Override
    public void appendEditableField() {

    }
}
