/*
 * Sets up the proposition list so that the keyboard's action key on each field reads "next". The
 * three constructors chain into the last one, so the IME option is set however the view is
 * inflated or created.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.Nullable;

/**
 * Single-column proposition editor: the IME action of a field goes to the next one.
 */
public class SimpleEditablePropositionView extends PropositionEditableRecycleView {

    public SimpleEditablePropositionView(Context context) {
        this(context, null);
    }

    public SimpleEditablePropositionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimpleEditablePropositionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Runs after the parent constructor so that this setting replaces whatever IME action the
        // parent may have set for its fields.
        setInputImeOptions(EditorInfo.IME_ACTION_NEXT);
    }
}
