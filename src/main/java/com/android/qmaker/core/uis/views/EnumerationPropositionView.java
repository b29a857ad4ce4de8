/*
 * A vertical layout that stacks the enumeration answer list above a button that appends a new
 * blank answer field, and forwards the exercise-handling calls to the list. The button shows only
 * while dynamic input is allowed. Layout changes of the list, refresh and configuration changes
 * each check whether the list's bottom runs past the screen height; outside correction mode, that
 * gives this view a bottom margin of panelBottomPadding. correct() switches to correction mode,
 * hides the button and returns the list's result.
 */
package com.android.qmaker.core.uis.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.quasatro.core.interfaces.ExerciseStateChangeListener;
import com.quasatro.core.entities.Exercise;

import istat.android.base.tools.ToolKits;

public class EnumerationPropositionView extends LinearLayout implements ExerciseHandler, View.OnLayoutChangeListener {
    /**
     * Default bottom margin, in pixels, applied when the list does not fit on screen.
     */
    public static final int DEFAULT_PADDING_BOTTOM = 120;
    Button appendButton;
    EnumerationPropositionRecyclerView recyclerView;
    boolean inputEnable = true;
    boolean vibratorEnable = true;
    /**
     * Set by correct() and never cleared in this class; once true, the bottom-margin adjustment
     * stops.
     */
    boolean correctionMode = false;
    private boolean displayGoodAnswerOnCorrection = true;
    int panelBottomPadding = DEFAULT_PADDING_BOTTOM;

    public EnumerationPropositionView(Context context) {
        super(context);
        init();
    }

    public EnumerationPropositionView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EnumerationPropositionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSaveEnabled(true);
        init();
    }

    @SuppressLint("NewApi")
    public EnumerationPropositionView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }


    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean b) {
        displayGoodAnswerOnCorrection = b;
        if (recyclerView != null) recyclerView.setDisplayGoodAnswerOnCorrection(b);
    }

    /**
     * {@link #setDisplayGoodAnswerOnCorrection(boolean)}
     */
    public boolean isDisplayGoodAnswerOnCorrection() {
        return displayGoodAnswerOnCorrection;
    }


    public void setVibratorEnable(boolean vibratorEnable) {
        this.vibratorEnable = vibratorEnable;
    }

    public void toggleVibration() {
        vibratorEnable = !vibratorEnable;
    }

    /**
     * Permet d'activer ou d'interdire la modification dynamique de la liste des réponses à la vollée
     *
     * @param allowDynamicInputField true s'il faut permettre d'ajouter ou de soustraire dynamiquement des propositions
     */
    public void setAllowDynamicInputField(boolean allowDynamicInputField) {
        recyclerView.setAllowDynamicInputField(allowDynamicInputField);
        // The list's setter already refreshes the list; this refresh also updates the button's
        // visibility and the margin.
        refresh();
    }

    /**
     * Retourne {@code true} si les proposition sont modifiable dans le but d'ajouter ou supprrimer des propositions dynmaique et {@code false} dans le cas contraire
     */
    public boolean isAllowDynamicInputField() {
        return recyclerView.isAllowDynamicInputField();
    }

    private void init() {
        setOrientation(VERTICAL);
        appendButton = new Button(getContext());
        // Default caption, which setAppendButtonTextLabel replaces.
        appendButton.setText("Add new response");
        recyclerView = new EnumerationPropositionRecyclerView(getContext());
        recyclerView.setNestedScrollingEnabled(false);
        // Every layout pass of the list re-runs the off-screen check in onLayoutChange.
        recyclerView.addOnLayoutChangeListener(this);
        addView(recyclerView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(appendButton, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        appendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while input is disabled; otherwise a blank field is appended
                // and a short vibration is given.
                if (!inputEnable)
                    return;
                recyclerView.appendEditableField();
                vibrate();
            }
        });
        setSaveEnabled(true);
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The screen height can change with the configuration, so the visibility check is
        // repeated; onLayoutChange ignores the coordinates passed.
        onLayoutChange(recyclerView, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // The cast requires this view's layout params to be FrameLayout.LayoutParams, that is, a
        // FrameLayout parent. This code only sets the margin and never removes it.
        if (!isTotalVisible(recyclerView) && !correctionMode) {
            ((FrameLayout.LayoutParams) getLayoutParams()).setMargins(0, 0, 0, panelBottomPadding);
        }
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public Button getAppendButton() {
        return appendButton;
    }

    public void setPanelBottomPadding(int panelBottomPadding) {
        this.panelBottomPadding = panelBottomPadding;
    }


    /**
     * Compares the view's on-screen top plus its height with the display height in pixels. For
     * example, a top of 1500 and a height of 600 on a 1920-pixel display gives 2100 > 1920, so the
     * view is not fully visible.
     */
    private static boolean isTotalVisible(@NonNull View view) {

        DisplayMetrics displayMetrics = view.getContext().getResources().getDisplayMetrics();
        int displayHeight = displayMetrics.heightPixels;
        return getLocationOnScreen(view).y + view.getHeight() <= displayHeight;
    }

    public static Point getLocationOnScreen(View v) {
        int[] loc = new int[2];
        v.getLocationOnScreen(loc);
        return new Point(loc[0], loc[1]);
    }

    @Override
    public void setInputEnable(boolean b) {
        inputEnable = b;
        if (recyclerView != null)
            recyclerView.setInputEnable(b);
    }

    @Override
    public CorrectionResult correct() {
        // Correction mode is entered before grading so that later layout passes leave the margin
        // alone, and the append button is hidden because no answers can be added.
        correctionMode = true;
        appendButton.setVisibility(GONE);
        return recyclerView.correct();
    }

    @Override
    public void refresh() {
        recyclerView.refresh();
        // Button visibility follows the list's dynamic-input flag.
        appendButton.setVisibility(recyclerView.isAllowDynamicInputField() ? VISIBLE : GONE);
        onLayoutChange(recyclerView, 0, 0, 0, 0, 0, 0, 0, 0);

    }

    @Override
    public void reset() {
        recyclerView.reset();
    }

    @Override
    public void setExercise(Exercise mExercise) {
        recyclerView.setExercise(mExercise);
        // Android saves a view's state only when it has an id, so one is derived from the hash of
        // the exercise signature when none was set.
        if (mExercise != null && getId() == NO_ID)
            setId(mExercise.getSignature().hashCode());
    }

    private void vibrate() {
        // Vibration is skipped when it was turned off through setVibratorEnable or
        // toggleVibration.
        if (vibratorEnable)
            ToolKits.Hardware.vibrate(getContext(), 30);
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateChangeListener listener) {
        recyclerView.setExerciseStateChangeListener(listener);
    }

    public void setTextHint(String hintText) {
        recyclerView.setTextHint(hintText);
    }

    public void setAppendButtonTextLabel(String label) {
        appendButton.setText(label);
    }

}
