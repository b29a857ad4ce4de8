/*
 * Meets the ExerciseHandler interface without acting on any call: every setter, reset, refresh and
 * input toggle has an empty body. correct() always returns null, so no CorrectionResult ever comes
 * from this view. Apart from that it is an ordinary RecyclerView.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.quasatro.core.interfaces.ExerciseStateChangeListener;
import com.quasatro.core.entities.Exercise;

public class JumbledWordPropositionRecyclerView extends RecyclerView implements ExerciseHandler {

    public JumbledWordPropositionRecyclerView(Context context) {
        this(context, null);
    }

    public JumbledWordPropositionRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JumbledWordPropositionRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The given exercise is dropped; nothing is bound or stored.
     */
    @Override
    public void setExercise(Exercise exercise) {



    }

    @Override
    public void reset() {

    }


    @Override
    public void refresh() {

    }

    @Override
    public void setInputEnable(boolean enable) {

    }


    @Override
    public void setExerciseStateChangeListener(ExerciseStateChangeListener listener) {

    }

    /**
     * Always null, so no correction result is produced.
     */
    @Override
    public CorrectionResult correct() {
        return null;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean bool) {

    }
}
