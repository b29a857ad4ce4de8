/*
 * Extends proposition editing with setting a whole Qcm and registering a Qcm change listener.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

public interface QcmEditionHandler extends PropositionEditionHandler
{
    void setQcmStateChangeListener(QcmStateChangeListener qcmStateChangeListener);

    void setQcm(Qcm qcm);

}
