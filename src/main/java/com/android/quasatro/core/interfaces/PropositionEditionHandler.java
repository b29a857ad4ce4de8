/*
 * Adds editing of a Qcm.Proposition list to PropositionHandler: set, read, clear, append an
 * editable field, and register a change listener.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

import java.util.List;

public interface PropositionEditionHandler extends PropositionHandler
{
    void setPropositionStateChangeListener(PropositionStateChangeListener propositionStateChangeListener);

    void appendEditableField();

    void setProposition(List<Qcm.Proposition> propositions);

    List<Qcm.Proposition> getPropositions();

    void clear();

}
