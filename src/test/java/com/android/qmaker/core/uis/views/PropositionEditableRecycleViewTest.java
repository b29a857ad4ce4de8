package com.android.qmaker.core.uis.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.solrozo.qcm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PropositionEditableRecycleViewTest {

    @Test
    public void appendedFieldsTakeTheDefaultCheckState() {
        SimpleEditablePropositionView view = new SimpleEditablePropositionView(RuntimeEnvironment.getApplication());
        view.setDefaultCheckState(true);
        view.appendEditableField();
        view.appendEditableField();

        assertEquals(2, view.getItemCount());
        assertTrue(view.getPropositions().get(1).getTruth());
    }

    @Test
    public void matchColumnEditorKeepsWholePairs() {
        MatchColumnEditablePropositionView view = new MatchColumnEditablePropositionView(RuntimeEnvironment.getApplication());
        List<Qcm.Proposition> propositions = new ArrayList<>();
        propositions.add(new Qcm.Proposition("France", true));
        propositions.add(new Qcm.Proposition("Paris", true));
        propositions.add(new Qcm.Proposition("Cameroon", true));

        view.setProposition(propositions);
        assertEquals(4, view.getItemCount());

        view.appendEditableField();
        assertEquals(6, view.getItemCount());
        assertEquals(2, view.getSelectionType());
    }

    @Test
    public void cancellingTheOnlyPairLeavesAnEmptyPairToFill() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        MatchColumnEditablePropositionView view = new MatchColumnEditablePropositionView(activity);
        view.setProposition(new ArrayList<>(Arrays.asList(new Qcm.Proposition("France", true),
                new Qcm.Proposition("Paris", true))));
        layOut(activity, view);

        view.getViewHolder(1).getBaseView().findViewById(R.id.action_cancel).performClick();
        layOut(activity, view);

        assertEquals(2, view.getItemCount());
        assertEquals("", view.getPropositions().get(0).getLabel());
    }

    @Test
    public void aCheckBoxTappedInALowerRowReportsThatRow() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        QcmPropositionEditableRecycleView view = new QcmPropositionEditableRecycleView(activity);
        view.setQcm(new Qcm(new Qcm.Question("Which?"), new ArrayList<>(Arrays.asList(new Qcm.Proposition("Paris", true),
                new Qcm.Proposition("Lyon", false), new Qcm.Proposition("Nice", false)))));
        layOut(activity, view);
        List<Integer> reported = new ArrayList<>();
        view.setPropositionStateChangeListener((list, proposition, position) -> reported.add(position));

        View box = ((PropositionAdapter.PropositionViewHolder) view.findViewHolderForAdapterPosition(2)).getChecker();
        long now = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 2, 2, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 2, 2, 0));

        assertEquals(Arrays.asList(2), reported);
    }

    @Test
    public void aNullObserverClearsTheOneSetBefore() {
        QcmPropositionEditableRecycleView view = new QcmPropositionEditableRecycleView(RuntimeEnvironment.getApplication());
        List<Integer> inserted = new ArrayList<>();
        view.setDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });

        view.setDataObserver(null);
        view.addProposition(new Qcm.Proposition("Paris", true));

        assertTrue(inserted.isEmpty());
    }

    static Exercise exercise(String type, Qcm.Proposition... propositions) {
        Qcm qcm = new Qcm(new Qcm.Question("Which?"), Arrays.asList(propositions));
        qcm.setType(type);
        return new Exercise(qcm);
    }

    static void layOut(AppCompatActivity activity, View view) {
        activity.setContentView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewExerciseIsGradedAfterAnEarlierCorrection() {
        ExercisePropositionRecycleView view = new ExercisePropositionRecycleView(RuntimeEnvironment.getApplication());
        view.setExercise(exercise(Qcm.TYPE_SELECT_EACH, new Qcm.Proposition("Paris", true), new Qcm.Proposition("Lyon", false)));
        view.correct();

        Exercise second = exercise(Qcm.TYPE_SELECT_EACH, new Qcm.Proposition("Rome", true), new Qcm.Proposition("Milan", false));
        view.setExercise(second);
        ExerciseHandler.CorrectionResult result = view.correct();

        assertEquals(second.getQcmSignature(), result.getSheet().getQcmSignature());
    }

    @Test
    public void showingTheExpectedPartnerKeepsAWrongRowWrong() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        Exercise exercise = exercise(Qcm.TYPE_MATCH_EACH_COLUMN, new Qcm.Proposition("Paris", true),
                new Qcm.Proposition("France", true), new Qcm.Proposition("Rome", true),
                new Qcm.Proposition("Italy", true));
        exercise.setAnswers(Arrays.asList(new Qcm.Proposition("Paris", true),
                new Qcm.Proposition("Italy", true), new Qcm.Proposition("Rome", true),
                new Qcm.Proposition("France", true)));
        MatchColumnPropositionView view = new MatchColumnPropositionView(activity);
        view.setDisplayGoodAnswerOnCorrection(true);
        view.setExercise(exercise);
        layOut(activity, view);

        view.correct();
        layOut(activity, view);

        assertFalse(exercise.getAnswer(1).getTruth());
        assertFalse(exercise.getAnswer(3).getTruth());
    }
}
