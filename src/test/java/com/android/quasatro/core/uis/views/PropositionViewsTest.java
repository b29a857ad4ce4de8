package com.android.quasatro.core.uis.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.text.InputType;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PropositionAdapter;
import app.proposition.ui.SimplePropositionView;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.solrozo.qcm.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PropositionViewsTest {

    AppCompatActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
    }

    static Exercise exercise(String type, Qcm.Proposition... propositions) {
        Qcm qcm = new Qcm(new Qcm.Question("Which?"), Arrays.asList(propositions));
        qcm.setType(type);
        return new Exercise(qcm);
    }

    void layOut(View view) {
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aTappedRowIsReportedAsCheckedAndCorrectedAsAFailure() {
        Exercise exercise = exercise(Qcm.TYPE_SELECT_EACH, new Qcm.Proposition("Paris", true),
                new Qcm.Proposition("Lyon", false), new Qcm.Proposition("Nice", false));
        QuizPropositionView view = new QuizPropositionView(activity);
        view.setDisplayCorrectionSuspenseDuration(0);
        view.setExercise(exercise);
        layOut(view);

        row(view, 1).performClick();

        assertEquals(Collections.singletonList(1), view.getSelectedIndexes());
        assertTrue(exercise.getAnswer(1).getTruth());
        assertFalse(exercise.getAnswer(0).getTruth());

        view.getCorrection();
        assertEquals(view.answerFailureColor, view.getPropositionAdapter().getItemColor(1, -1));
        assertFalse(view.getPropositionAdapter().isEnabled());
    }

    @Test
    public void aTapOnACheckBoxReportsTheStateItTakes() {
        Exercise exercise = exercise(Qcm.TYPE_SELECT_EACH, new Qcm.Proposition("Paris", true),
                new Qcm.Proposition("Lyon", false));
        PropositionListView view = new PropositionListView(activity);
        view.setChoiceMode(PropositionAdapter.ChoiceMode.CHECKBOX, true);
        view.setExercise(exercise);
        layOut(view);
        List<Boolean> reported = new ArrayList<>();
        view.getPropositionAdapter().setOnCheckedChangeListener((button, checked) -> reported.add(checked));

        CompoundButton box = row(view, 1).findViewById(R.id.checkbox);
        long now = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(box.isChecked());
        assertTrue(view.getPropositionAdapter().getProposition(1).getTruth());
        assertEquals(Collections.singletonList(true), reported);
    }

    @Test
    public void removingTheOnlyPairLeavesAnEmptyPairToFill() {
        SimplePropositionView view = new SimplePropositionView(activity);
        view.setPropositions(new ArrayList<>(Arrays.asList(new Qcm.Proposition("France", true),
                new Qcm.Proposition("Paris", true))));
        layOut(view);

        row(view, 1).findViewById(R.id.removeControl).performClick();
        layOut(view);

        assertEquals(2, view.getItemCount());
        assertEquals("", view.getPropositions().get(0).getLabel());
    }

    @Test
    public void removingALeftItemRemovesItsOwnRow() {
        SimplePropositionView view = new SimplePropositionView(activity);
        view.setPropositions(new ArrayList<>(Arrays.asList(new Qcm.Proposition("France", true),
                new Qcm.Proposition("Paris", true), new Qcm.Proposition("Italy", true),
                new Qcm.Proposition("Rome", true))));
        layOut(view);

        row(view, 2).findViewById(R.id.removeControl).performClick();

        assertEquals("France", view.getPropositions().get(0).getLabel());
        assertEquals("Paris", view.getPropositions().get(1).getLabel());
    }

    @Test
    public void theScreenSizeComesAsHeightThenWidth() {
        Pair size = QuasatroViewUtils.getScreenSize(activity);
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;

        assertTrue(height > width);
        assertEquals(Pair.create(height, width), size);
    }

    @Test
    public void aTappedRowMovedUpChecksItsOwnProposition() {
        Exercise exercise = exercise(Qcm.TYPE_SELECT_EACH, new Qcm.Proposition("Paris", true),
                new Qcm.Proposition("Lyon", false), new Qcm.Proposition("Nice", false));
        QuizPropositionView view = new QuizPropositionView(activity);
        view.setExercise(exercise);
        layOut(view);

        Collections.swap(view.getPropositionAdapter().getPropositions(), 1, 2);
        view.getPropositionAdapter().notifyItemMoved(2, 1);
        layOut(view);
        row(view, 1).performClick();

        assertEquals(Collections.singletonList(1), view.getSelectedIndexes());
        assertTrue(view.getPropositionAdapter().getProposition(1).getTruth());
        assertEquals("Nice", view.getPropositionAdapter().getProposition(1).getLabel());
    }

    @Test
    public void aTypedAnswerIsTrimmedAndMatchedWhenCorrected() {
        Exercise exercise = exercise(Qcm.TYPE_OPEN, new Qcm.Proposition("Paris", true));
        ExercisePropositionView view = new ExercisePropositionView(activity);
        view.setAllowInputTextAutoTrimming(true);
        view.setExercise(exercise);
        layOut(view);
        exercise.getAnswer(0).setLabel("  Paris ");

        view.getCorrection();

        assertEquals("Paris", exercise.getAnswer(0).getLabel());
        assertEquals(view.fullSuccessColorCode, view.getPropositionAdapter().getItemColor(0, -1));
    }

    @Test
    public void theSameAnswerTypedInTwoRowsIsCreditedOnce() {
        Exercise exercise = exercise(Qcm.TYPE_OPEN, new Qcm.Proposition("Paris", true),
                new Qcm.Proposition("Lyon", true));
        exercise.setAnswers(new ArrayList<>(Arrays.asList(new Qcm.Proposition("", false), new Qcm.Proposition("", false))));
        PropositionEditableView view = new PropositionEditableView(activity);
        view.setExercise(exercise);
        layOut(view);

        for (int row = 0; row < 2; row++) {
            exercise.getAnswer(row).setLabel("Paris");
            view.onPropositionStateChanged(exercise.getAnswers(), exercise.getAnswer(row), row);
        }

        assertTrue(exercise.getAnswer(0).getTruth());
        assertFalse(exercise.getAnswer(1).getTruth());
    }

    @Test
    public void aMatchedRowIsRightOnlyWithItsExpectedPartner() {
        Exercise exercise = exercise(Qcm.TYPE_MATCH_EACH_COLUMN, new Qcm.Proposition("Paris", true),
                new Qcm.Proposition("France", true), new Qcm.Proposition("Rome", true),
                new Qcm.Proposition("Italy", true), new Qcm.Proposition("Madrid", true),
                new Qcm.Proposition("Spain", true));
        exercise.setAnswers(Arrays.asList(new Qcm.Proposition("Paris", true),
                new Qcm.Proposition("France", true), new Qcm.Proposition("Rome", true),
                new Qcm.Proposition("Spain", true), new Qcm.Proposition("Madrid", true),
                new Qcm.Proposition("Italy", true)));
        MatchColumnView view = new MatchColumnView(activity);
        view.setExercise(exercise);
        layOut(view);

        view.getCorrection();

        assertTrue(exercise.getAnswer(1).getTruth());
        assertFalse(exercise.getAnswer(3).getTruth());
        assertFalse(exercise.getAnswer(5).getTruth());
        assertEquals(view.answerFullSuccessColor, view.rightAdapter.getItemColor(0, -1));
        assertEquals(view.answerFailureColor, view.rightAdapter.getItemColor(1, -1));
    }

    @Test
    public void aTextExerciseAfterANumericOneTakesTextInput() {
        ExerciseKeyboardView view = new ExerciseKeyboardView(activity);
        view.setExercise(exercise(Qcm.TYPE_OPEN, new Qcm.Proposition("42", true)));
        view.setExercise(exercise(Qcm.TYPE_OPEN, new Qcm.Proposition("Chat", true)));

        assertEquals(InputType.TYPE_CLASS_TEXT, view.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void theKeysOfTheKeyboardComeBackWhenItsStateIsRestored() {
        ExerciseKeyboardView view = new ExerciseKeyboardView(activity);
        view.setExercise(exercise(Qcm.TYPE_OPEN, new Qcm.Proposition("Chat", true)));
        Parcel parcel = Parcel.obtain();
        view.onSaveInstanceState().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);

        ExerciseKeyboardView recreated = new ExerciseKeyboardView(activity);
        recreated.onRestoreInstanceState(ExerciseKeyboardView.SavedPanelState.CREATOR.createFromParcel(parcel));

        assertEquals(view.adapter.getItems(), recreated.adapter.getItems());
    }
}
