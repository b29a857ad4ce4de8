/*
 * A vertical panel that stacks a PropositionEditableView answer list above an add button and
 * passes the ExerciseView calls on to that list. While input is enabled the button appends an
 * empty answer field, with an optional short vibration. refreshLayout shows the button only while
 * dynamic input is enabled, and correct() hides it. After refreshes and configuration changes it
 * checks whether the list reaches past the bottom of the screen and, unless the panel is pinned,
 * gives the panel a bottom margin.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import app.util2.DeviceUtils;

import com.quasatro.core.entities.Exercise;

/**
 * onLayoutChange casts the layout params to FrameLayout.LayoutParams, so the panel must sit in a
 * FrameLayout whenever a refresh or configuration change triggers that check.
 */
public class ExercisePanelView extends LinearLayout implements ExerciseView, View.OnLayoutChangeListener {
    Button appendButton;
    PropositionEditableView answerList;
    boolean inputEnabled = true;
    boolean vibratorEnabled = true;
    /**
     * While true, the bottom-margin adjustment is skipped; correct() sets it back to false.
     */
    boolean panelPinned = false;
    private boolean displayGoodAnswer = true;

    public ExercisePanelView(Context context) {
        super(context);
        initViews();
    }

    /**
     * The coordinates are absolute on the screen, not relative to the parent.
     */
    public static Point getLocationPoint(View view) {
        int[] coords = new int[2];
        view.getLocationOnScreen(coords);
        return new Point(coords[0], coords[1]);
    }

    private void initViews() {
        setOrientation(VERTICAL);
        appendButton = new Button(getContext());
        appendButton.setText("Add new response");
        answerList = new PropositionEditableView(getContext());
        // Nested scrolling is turned off, so the wrap-content list does not take over the scroll
        // gestures of an enclosing scrolling parent.
        answerList.setNestedScrollingEnabled(false);
        addView(answerList, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(appendButton, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

        appendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!inputEnabled)
                    return;
                answerList.addEmptyProposition();
                vibrateOnAdd();
            }
        });


        setSaveEnabled(true);
    }

    /**
     * Example: a list at y = 1500 and 600 pixels high on a 1920-pixel-tall display ends at 2100,
     * so this returns false.
     */
    private static boolean fitsOnScreen(View view) {
        Context con = view.getContext();
        Resources res = con.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        int maxHeight = metrics.heightPixels;
        Point rootPoint = ExercisePanelView.getLocationPoint(view);
        return rootPoint.y + view.getHeight() <= maxHeight;
    }

    private void vibrateOnAdd() {
        // A 30 ms vibration, sent only while the vibrator flag is on.
        if (vibratorEnabled)
            DeviceUtils.vibrate2(getContext(), 30);
    }

    @Override
    public void refreshLayout() {
        answerList.refreshLayout();
        appendButton.setVisibility(answerList.isDynamicInputEnabled() ? VISIBLE : GONE);
        // The check ignores the coordinates, so zeros are passed.
        onLayoutChange(answerList, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public ExerciseView.Correction correct() {
        // Grading unpins the panel and hides the button, so no rows are added afterwards.
        panelPinned = false;
        appendButton.setVisibility(View.GONE);
        return answerList.correct();
    }

    public Button getAppendButton() {
        return appendButton;
    }

    public RecyclerView getRecyclerView() {
        return answerList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onLayoutChange(answerList, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        if (!fitsOnScreen(answerList) && !panelPinned) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            // The panel gets a bottom margin of bottomPadding pixels; the other margins are set to
            // 0.
            params.setMargins(0, 0, 0, bottomPadding);
        }
    }

    @Override
    public void reset() {
        // In dynamic mode the cached correction is dropped so the next correct() grades again, the
        // answers are cleared and the adapter is told, then one empty field is added; otherwise
        // the list resets itself.
        if (answerList.isDynamicInputEnabled()) {
            answerList.cachedExerciseState = null;
            if (answerList.exercise != null) {
                answerList.exercise.getAnswers().clear();
                if (answerList.propositionAdapter != null)
                    answerList.propositionAdapter.notifyDataSetChanged();
                answerList.addEmptyProposition();
            }
        } else answerList.reset();
    }

    public void setAllowDynamicInputField(boolean allow) {
        answerList.setDynamicInputEnabled(allow);
        refreshLayout();
    }

    public void setAllowInputTextAutoTrimming(boolean trim){
        if(answerList!=null) answerList.setAllowInputTextAutoTrimming(trim);
    }

    public void setAppendButtonTextLabel(String label) {
        appendButton.setText(label);
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswer) {
        this.displayGoodAnswer = displayGoodAnswer;
        if (answerList != null)
            answerList.setDisplayGoodAnswerOnCorrection(displayGoodAnswer);
    }

    @Override
    public void setExercise(Exercise exercise) {
        answerList.setExercise(exercise);
        // A view without an id has no saved state, so an id taken from the exercise signature's
        // hash is set when none exists.
        if (exercise != null && getId() == NO_ID)
            setId(exercise.getSignature().hashCode());

    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener stateChangeListener) {
        answerList.setExerciseStateChangeListener(stateChangeListener);
    }

    @Override
    public void setInputEnable(boolean enable) {
        inputEnabled = enable;
        if (answerList != null)
            answerList.setInputEnable(enable);
    }

    /**
     * Bottom margin in pixels, used when the list does not fit on screen; 120 unless
     * setPanelBottomPadding changes it.
     */
    int bottomPadding = 120;

    public void setPanelBottomPadding(int padding) {
        bottomPadding = padding;
    }

    public void setTextHint(String hint) {
        answerList.setTextHint(hint);
    }

    public void setVibratorEnable(boolean vibratorEnabled) {
        this.vibratorEnabled = vibratorEnabled;
    }
}
