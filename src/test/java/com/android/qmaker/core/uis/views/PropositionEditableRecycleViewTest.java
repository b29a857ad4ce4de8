/*
 * Checks the editable proposition views. A plain view gives each appended field the default check
 * state set beforehand. The match-column view sizes its items in whole pairs: three propositions
 * give four items, and one append adds a full pair.
 */
package com.android.qmaker.core.uis.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quasatro.core.entities.Qcm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PropositionEditableRecycleViewTest {

    @Test
    public void appendedFieldsTakeTheDefaultCheckState() {
        SimpleEditablePropositionView view = new SimpleEditablePropositionView(RuntimeEnvironment.getApplication());
        // Must be set before appending, since each new field takes the state at the time it is
        // added.
        view.setDefaultCheckState(true);
        view.appendEditableField();
        view.appendEditableField();

        assertEquals(2, view.getItemCount());
        // Index 1 is the second appended field, so the default applies to more than the first one.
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
        // Three propositions round up to a whole number of pairs: 3 gives 4 items.
        assertEquals(4, view.getItemCount());

        view.appendEditableField();
        // One append adds a full pair, taking 4 items to 6.
        assertEquals(6, view.getItemCount());
        assertEquals(2, view.getSelectionType());
    }
}
