/*
 * Gives access to qcms, one by index or all as a list.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

import java.util.List;

public interface QcmProvider {
    Qcm getQcm(int index);

    List<Qcm> getQcms();
}
