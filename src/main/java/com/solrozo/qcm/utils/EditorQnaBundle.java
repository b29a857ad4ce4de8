/*
 * Map of editor statistics that logQnaAdded's worker thread writes into the log store with putAll:
 * the last batch size, the running total under qna_added_count and, when the package has a summary
 * with config, its question count; the package must be non-null.
 */
package com.solrozo.qcm.utils;

import com.quasatro.core.io.QPackage;

import java.util.HashMap;

class EditorQnaBundle extends HashMap {
    final AnalyticsTracker tracker;
    final int addedCount;
    final int totalCount;
    final QPackage qPackage;

    EditorQnaBundle(AnalyticsTracker tracker, int addedCount, int totalCount, QPackage qPackage) {
        this.tracker = tracker;
        this.addedCount = addedCount;
        this.totalCount = totalCount;
        this.qPackage = qPackage;
        put("editor_last_added_q_and_a", addedCount);
        put("qna_added_count", totalCount);
        if (qPackage.getSummary() != null && qPackage.getSummary().getConfig() != null) {
            put("editor_last_edited_qp_q_and_a", qPackage.getSummary().getConfig().getTotalQuestionCount());
        }
    }
}
