/*
 * Notified with the full proposition list, the proposition that changed and an int property code.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

import java.util.List;

public interface PropositionStateChangeListener
{
    void onPropositionStateChanged(List<Qcm.Proposition> propositions, Qcm.Proposition changed, int property);
}
