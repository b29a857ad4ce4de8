package app.interfaces;

import com.android.quasatro.core.interfaces.PropositionStateChangeListener;

/**
 * Told when a proposition of a list changes: the list, the changed proposition and its position.
 */
public interface OnPropositionStateChangeListener extends PropositionStateChangeListener {
}
