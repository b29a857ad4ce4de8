package com.quasatro.core.utils;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.QcmTypeHandler;

public final class QcmUtils {
    private QcmUtils() {
    }

    /**
     * True when the qcm is answered by typing labels (open, enumerate, fill in).
     */
    public static boolean isRequireTextTyping(Qcm qcm) {
        return qcm != null && Quasatro.retrieveTypeHandler(qcm, QcmTypeHandler.DEFAULT).getAnswerMode() == QcmTypeHandler.ANSWER_MODE_INPUT;
    }
}
