/*
 * Shows the running test's exercises as a list, with progress counters and one action button that
 * finishes, restarts or ends the test. The holder is given through attachManager, which needs the
 * views found in onViewCreated. attachManager takes the TestManager from the holder, fills the
 * counters and builds the adapter. Item clicks are passed to the holder as a page change.
 * startMode picks both the button label and whether the holder is asked to reset or to finish. An
 * optional item filter recolors the checkboxes of prospected exercises by their rating.
 */
package com.android.quasatro.exercise.pages;

import listeners.ExerciseHolder;

import app.page.BaseFragment;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.ToolKits;

import exercise.ui.ExerciseAdapter;

import ui.decor.DividerDecoration;

public class ExerciseDashBoard extends BaseFragment implements View.OnClickListener, ExerciseAdapter.ItemClickListener {
    RecyclerView exerciseList;
    ExerciseAdapter adapter;
    TestManager testManager;
    Button actionButton;

    int currentIndex;
    /**
     * Read once in attachManager and used as the denominator of every "n / total" counter.
     */
    int exerciseCount;
    ExerciseHolder controller;

    /**
     * True selects the restart label and controller.reset(); false selects the finish label and
     * controller.requestFinish().
     */
    boolean startMode;

    public ExerciseDashBoard() {
        startMode = true;
    }

    // Tints prospected exercises: red when never succeeded, orange when not yet mastered.
    ExerciseAdapter.ItemFilter itemDecorator = new ExerciseAdapter.ItemFilter() {
        // Default tint, copied from the first holder bound, so recycled rows can be put back to
        // it.
        ColorStateList tint;

        // Returns false when there is no current test, the fragment is detached, or a prospected
        // exercise is fully mastered; otherwise true.
        public boolean filter(ExerciseAdapter.ExerciseViewHolder holder, Exercise exe, int position) {
            if (tint == null) {
                tint = CompoundButtonCompat.getButtonTintList(holder.checkBox);
            }
            Test manager = testManager.getCurrentTest();
            if (manager != null && !isDetached() && getActivity() != null) {
                Rating rating = manager.getExerciseRating(position);
                int success = rating.getSuccessCount();
                int expected = rating.getExpectedSuccessCount();
                int mistakes = rating.getFailureCount();
                int color = holder.checkBox.getTextColors().getDefaultColor();
                // Holders are recycled, so the default tint is restored first, or a red or orange
                // tint from an earlier row would stay.
                CompoundButtonCompat.setButtonTintList(holder.checkBox, tint);
                if (exe.isProspected()) {
                    int fcolor = Color.parseColor("#ffa85b");
                    // Example: success 0 gives red; success 1 of expected 3 gives orange; success
                    // 3 of expected 3 with 0 failures returns false with the default tint.
                    if (success == 0) {
                        fcolor = Color.parseColor("#e53935");
                    } else if (expected <= success && mistakes <= 0) {
                        return false;
                    }
                    // Only the checked state takes the warning color; every other state uses the
                    // checkbox's text color.
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_checked}, // checked
                            new int[]{}  // any other state
                    };

                    int[] colors = new int[]{
                            fcolor,
                            color // text color
                    };
                    ColorStateList fTint = new ColorStateList(states, colors);
                    CompoundButtonCompat.setButtonTintList(holder.checkBox, fTint);
                }

                return true;
            }
            return false;
        }
    };

    private void setupList() {
        // Needs a current test, or this call fails on null.
        adapter = new ExerciseAdapter(testManager.getCurrentTest().getExercises());
        adapter.setClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        exerciseList.setLayoutManager(layoutManager);
        exerciseList.setAdapter(adapter);
        // Adds a new divider on each call, so repeated attachManager calls stack dividers.
        exerciseList.addItemDecoration(new DividerDecoration(getActivity(), 1));
        exerciseList.setClipToPadding(true);
    }

    private void toggleTest() {
        // Three cases: a running test is finished; a finished test is reset or ended through the
        // holder; a test never started only shows a toast.
        if (testManager.isTestRunning()) {
            testManager.finishCurrentTest();
            // Once finished, the label shows the next step chosen by startMode.
            actionButton.setText(startMode ? StringIds.restart : StringIds.finish);
        } else if (testManager.wasTestStarted()) {
            if (startMode)
                controller.reset();
            else {
                controller.requestFinish();
            }
        } else if (getActivity() != null && !getActivity().isFinishing()) {
            ToastHelper.makeToastFromResource(getActivity(), StringIds.testNotStarted, Toast.LENGTH_LONG);
        }
    }

    private void setTextOf(int resId, String text) {
        TextView textView = (TextView) findViewById(resId);
        textView.setText(text);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        exerciseList = (RecyclerView) findViewById(ViewIds.exerciseList);
        actionButton = (Button) findViewById(ViewIds.actionButton);
    }

    public void attachManager(ExerciseHolder manager) {
        this.controller = manager;
        this.testManager = manager.getTestManager2();
        // Assumes actionButton is already set, so this must run after onViewCreated.
        exerciseCount = testManager.getCurrentTest().getExerciseCount();
        actionButton.setOnClickListener(this);
        updateStats();
        setupList();
    }

    @Override
    public void onItemClick(View view, Exercise exercise, int position) {
        // The holder moves to the page first, then the list highlights only that row.
        controller.setCurrentPage(position);
        adapter.selectOnly(position);
    }

    public void refreshItem(int index) {
        if (adapter == null) return;
        // A negative index, such as -1 from refreshAll or from an indexOf miss, redraws every row.
        if (index >= 0)
            adapter.notifyItemChanged(index);
        else
            adapter.notifyDataSetChanged();
    }

    public void updateStats() {
        if (testManager == null) return;
        Test test = testManager.getCurrentTest();
        // Skips the update when the fragment has no live activity, since findViewById and
        // getString need one.
        if (test == null || isDetached() || getActivity() == null || getActivity().isFinishing()) return;
        setTextOf(ViewIds.prospectedCount, test.getProspectedCount() + " / " + exerciseCount);
        setTextOf(ViewIds.notProspectedCount, test.getNotProspectedCount() + " / " + exerciseCount);
        setTextOf(ViewIds.composedCount, test.getComposedCount() + " / " + exerciseCount);
        setTextOf(ViewIds.timeLeft, "" + ToolKits.timeToString(test.timeLeft));
        if (test.isInfinite()) {
            setTextOf(ViewIds.duration, getString(StringIds.infinite));
        }
        // A running test always shows the finish-test label; otherwise startMode picks restart or
        // finish.
        int actionText = testManager.isTestRunning() ? StringIds.finishTest : (startMode ? StringIds.restart : StringIds.finish);
        actionButton.setText(actionText);
    }

    public void refreshExercise(Exercise exercise) {
        if (adapter == null) return;
        // indexOf gives -1 for an exercise not in the list, which leads to a full refresh.
        int pos = adapter.getItems().indexOf(exercise);
        refreshItem(pos);
    }

    public void selectExercise(int position) {
        // Only the upper bound is checked. For example, position 0 of 10 shows "1 / 10".
        if (adapter == null || adapter.getItemCount() <= position) return;
        currentIndex = position;
        setTextOf(ViewIds.currentPosition, (position + 1) + " / " + exerciseCount);
        adapter.selectOnly(position);
        refreshItem(position);
        exerciseList.smoothScrollToPosition(position);
    }

    public void setHighlightEnabled(boolean enabled) {
        if (adapter != null) {
            if (enabled)
                adapter.setItemFilter(itemDecorator);
            else adapter.setItemFilter(null);
            // Rebinds all rows so each one applies or drops the filter at once.
            adapter.notifyDataSetChanged();
        }
    }

    public void setStartMode(boolean startMode) {
        // The stats and label are redrawn only when the mode really changes.
        boolean update = this.startMode != startMode;
        this.startMode = startMode;
        if (update)
            updateStats();
    }

    /**
     * Turns the action button and the exercise list on or off.
     */
    public void setEnabled(boolean enabled) {
        if (actionButton != null)
            actionButton.setEnabled(enabled);
        if (exerciseList != null)
            exerciseList.setEnabled(enabled);
    }

    public void refreshAll() {
        updateStats();
        refreshItem(-1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here, before the view exists, so onViewCreated can find the list and
        // button.
        setLayout(LayoutIds.fragmentExerciseDashboard);
    }

    @Override
    public void onClick(View v) {
        // Only the action button is handled.
        if (v.getId() == ViewIds.actionButton) {
            toggleTest();
        }
    }

    public void reset() {
        // Refreshes the counters and all rows, then turns off highlighting, which rebinds every
        // row again.
        refreshAll();
        setHighlightEnabled(false);
    }
}
