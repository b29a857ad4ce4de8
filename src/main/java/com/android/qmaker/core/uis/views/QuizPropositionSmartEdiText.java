/*
 * Specialises ExercisePropositionSmartEdiText for quiz propositions without adding behaviour: each
 * of its four constructors passes its arguments unchanged to the matching parent constructor, so
 * creating it from XML or in code works as for the parent.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;

public class QuizPropositionSmartEdiText extends ExercisePropositionSmartEdiText {
    public QuizPropositionSmartEdiText(Context context) {
        super(context);
    }

    public QuizPropositionSmartEdiText(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizPropositionSmartEdiText(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public QuizPropositionSmartEdiText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
}
