package com.android.qmaker.core.uis.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import org.junit.Test;
import org.junit.runner.RunWith;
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

    static Exercise exercise(String type, Qcm.Proposition... propositions) {
        Qcm qcm = new Qcm(new Qcm.Question("Which?"), Arrays.asList(propositions));
        qcm.setType(type);
        return new Exercise(qcm);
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
}
