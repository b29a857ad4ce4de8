/*
 * Notified with the Qcm whose state changed.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

public interface QcmStateChangeListener
{
    void onQcmStateChanged(Qcm qcm);
}
