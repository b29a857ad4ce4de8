/*
 * Checks that QcmCertificateUtils.validateQcmWithFilter reports each quiz feature the filter
 * refuses, and that FeatureUsageAnalyzer turns those violations into report entries. The helper
 * builds a one-question quiz of a given type with a single case-sensitive right answer. A filter
 * refusing every key yields two entries, and a filter allowing three named keys yields none.
 */
package com.solrozo.qcm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.quasatro.core.entities.Qcm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class QcmCertificateUtilsTest {

    /**
     * The only proposition is true and case-sensitive, so the quiz uses both its type and case
     * sensitivity as features.
     */
    private static Qcm caseSensitiveQcmOfType(String type) {
        Qcm qcm = new Qcm(new Qcm.Question("Capital of Peru?"));
        qcm.setType(type);
        Qcm.Proposition lima = new Qcm.Proposition("Lima", true);
        lima.setCaseSensitive(true);
        qcm.addProposition(lima);
        return qcm;
    }

    @Test
    public void unsupportedFeaturesAreReportedAsTheProductsTheyNeed() throws Exception {
        List violations = new ArrayList();
        // The filter refuses every key, so each feature the validator checks on this quiz becomes
        // a violation added to the list.
        QcmCertificateUtils.validateQcmWithFilter(caseSensitiveQcmOfType("fill_in_all_blank"), violations::add, key -> false);

        // The violations are wrapped in a ValidationException with a null first argument, because
        // analyze builds its report from an exception.
        FeatureUsageAnalyzer.Report report = FeatureUsageAnalyzer.analyze(new QcmCertificateUtils.ValidationException(null,
                (QcmCertificateUtils.QcmViolation[]) violations.toArray(new QcmCertificateUtils.QcmViolation[0])));
        List<FeatureUsageAnalyzer.Entry> entries = report.getEntries();
        assertEquals(2, entries.size());
        // The first entry has type 1 and carries the refused quiz type as its value; the second
        // entry has type 7 and no value.
        assertEquals(1, entries.get(0).getType());
        assertEquals("fill_in_all_blank", entries.get(0).value);
        assertEquals(7, entries.get(1).getType());
        assertNull(entries.get(1).value);
    }

    @Test
    public void aQuizUsingOnlyAllowedFeaturesPasses() throws Exception {
        List violations = new ArrayList();
        QcmCertificateUtils.validateQcmWithFilter(caseSensitiveQcmOfType("fill_in_all_blank"), violations::add,
                key -> key.equals("qcm_type_fill_in_all_blank") || key.equals("proposal_case_sensitiveness") || key.equals("proposals_randomization"));
        assertTrue(violations.isEmpty());
    }
}
