/*
 * Parses a small QXT text holding two questions into Qcm objects. One test reads a UTF-8 stream
 * with an explicit charset, the other a string through an interceptor that can replace or drop
 * questions.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.Qcm;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class QxtParserTest {
    static final String QXT = "1. Quelle est la capitale du Cameroun ?\n"
            + "+ Yaoundé\n"
            + "- Douala\n"
            + "# Yaoundé depuis 1922.\n"
            + "\n"
            + "@type open\n"
            + "Q: Citez un outil pour écrire\n"
            + "+ stylo\n"
            + "* crayon\n"
            + "\n\n";

    @Test
    public void qxtTextParsedIntoQuestions() throws Exception {
        List<Qcm> qcms = QxtParser.parse(new ByteArrayInputStream(QXT.getBytes(StandardCharsets.UTF_8)), "UTF-8", null);
        assertEquals(2, qcms.size());

        Qcm first = qcms.get(0);
        assertEquals("Quelle est la capitale du Cameroun ?", first.getQuestion().getLabel());
        assertEquals("auto", first.getType());
        assertEquals(2, first.getPropositionCount());
        assertTrue(first.getProposition(0).getTruth());
        assertEquals("Douala", first.getProposition(1).getLabel());
        assertFalse(first.getProposition(1).getTruth());
        assertEquals("Yaoundé depuis 1922.", first.getFirstComment().getLabel());

        Qcm second = qcms.get(1);
        assertEquals("open", second.getType());
        assertEquals("Citez un outil pour écrire", second.getQuestion().getLabel());
        assertEquals(2, second.getTruePropositionCount());
    }

    @Test
    public void interceptorReplacesOrDropsQuestions() throws Exception {
        // The interceptor receives each question's key. Returning null for key "0", the first
        // question, drops it, leaving only the open question.
        List<Qcm> qcms = QxtParser.parse(QXT, (key, qcm) -> "0".equals(key) ? null : qcm);
        assertEquals(1, qcms.size());
        assertEquals("open", qcms.get(0).getType());
    }
}
