package com.solrozo.qcm.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the violations of a quiz check as the premium features the quiz uses: one entry per
 * violation, typed by its violation type. A question-type entry (type 1) carries the type as its
 * value.
 */
public class FeatureUsageAnalyzer {

    public static Report analyze(QcmCertificateUtils.ValidationException exception) {
        List entries = new ArrayList();
        if (exception != null) {
            for (Object violation : exception.getViolations()) {
                QcmCertificateUtils.QcmViolation v = (QcmCertificateUtils.QcmViolation) violation;
                Object uri = v.getTarget();
                entries.add(new Entry(v.getViolationType(), uri != null ? String.valueOf(uri) : null));
            }
        }
        return new Report(entries);
    }

    public static class Report {
        final List entries;

        Report(List entries) {
            this.entries = entries;
        }

        public List getEntries() {
            return entries;
        }
    }

    public static class Entry {
        final int type;
        public final String value;

        Entry(int type, String value) {
            this.type = type;
            this.value = value;
        }

        public int getType() {
            return type;
        }
    }
}
