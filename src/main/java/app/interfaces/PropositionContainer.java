package app.interfaces;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the editable propositions of one question and tells a listener when one of them changes.
 */
public interface PropositionContainer {

    void addEmptyProposition();

    default void addProposition() {
        addEmptyProposition();
    }

    void notifyDataSetChanged();

    List<Qcm.Proposition> getPropositions();

    void setPropositions(List<Qcm.Proposition> propositions);

    void setPropositionStateChangeListener(OnPropositionStateChangeListener listener);

    default void reset() {
        setPropositions(new ArrayList<>());
        notifyDataSetChanged();
    }
}
