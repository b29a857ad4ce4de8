/*
 * Turns QXT text into qcms. The reader path collects trimmed non-blank lines into a block, and
 * each blank line or the end of input flushes that block. flush has parseBlock build one Qcm,
 * gives it a key equal to its rank, and lets an optional interceptor replace or drop it before it
 * is added. parseBlock sorts each line into a proposition, a comment, a property or question text,
 * then applies the eval and case-sensitivity properties to every proposition and derives an id
 * when none was set.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.Qcm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads questions written as plain text (QXT). Questions are separated by blank lines; in a
 * question block:
 * <ul>
 * <li>"+ label", "* label" or "[x] label": a true proposition;</li>
 * <li>"- label" or "[ ] label": a false proposition;</li>
 * <li>"# text" or "&gt; text": a comment;</li>
 * <li>"@name value" (or "@name: value"): a property of the qcm: type, id, randomization,
 * max, max_true, eval (evaluation type of the propositions), case_sensitive;</li>
 * <li>any other line: the question (its lines joined), an optional "Q:", "1." or "1)" prefix
 * dropped.</li>
 * </ul>
 */
public final class QxtParser {
    /**
     * Matches forms such as "Q:", "q)", "1." or "12 -" and the spaces after them; only stripped
     * from the first question line.
     */
    static final Pattern QUESTION_PREFIX = Pattern.compile("^(?:[Qq]\\s*[:.)]|\\d+\\s*[.):-])\\s*");
    static final Pattern PROPERTY = Pattern.compile("^@([A-Za-z_]+)\\s*:?\\s*(.*)$");

    private QxtParser() {
    }

    /**
     * Called on each parsed qcm with its key (its rank in the text, from 0); the qcm returned replaces it,
     * null drops it.
     */
    public interface ParsingInterceptor {
        Qcm intercept(String key, Qcm qcm);
    }

    public static List<Qcm> parse(InputStream stream, String encoding) throws IOException {
        return parse(stream, encoding, null);
    }

    public static List<Qcm> parse(InputStream stream, String encoding, ParsingInterceptor interceptor) throws IOException {
        // A null or unsupported encoding falls back to UTF-8.
        Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : StandardCharsets.UTF_8;
        // try-with-resources closes the reader, and with it the given stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset))) {
            return parse(reader, interceptor);
        }
    }

    public static List<Qcm> parse(String text) throws IOException {
        return parse(text, null);
    }

    public static List<Qcm> parse(String text, ParsingInterceptor interceptor) throws IOException {
        return parse(new BufferedReader(new StringReader(text)), interceptor);
    }

    static List<Qcm> parse(BufferedReader reader, ParsingInterceptor interceptor) throws IOException {
        List<Qcm> qcms = new ArrayList<>();
        List<String> block = new ArrayList<>();
        // The counter sits in a one-element array so flush can advance it across calls.
        int[] index = {0};
        String line;
        boolean first = true;
        while ((line = reader.readLine()) != null) {
            if (first) {
                // A byte-order mark is removed from the first line only.
                if (line.startsWith("\uFEFF"))
                    line = line.substring(1);
                first = false;
            }
            // Lines are stored trimmed, so indented markers like "  + a" are still recognized.
            if (line.trim().isEmpty()) {
                flush(block, qcms, interceptor, index);
            } else block.add(line.trim());
        }
        // Flushes the last block when the text does not end with a blank line.
        flush(block, qcms, interceptor, index);
        return qcms;
    }

    static void flush(List<String> block, List<Qcm> qcms, ParsingInterceptor interceptor, int[] index) {
        if (block.isEmpty())
            return;
        Qcm qcm = parseBlock(block);
        block.clear();
        // A block with no question and no proposition uses no key, so ranks stay dense.
        if (qcm == null)
            return;
        // The key is taken before the interceptor runs: with three blocks and the second dropped,
        // the kept qcms have keys 0 and 2.
        String key = String.valueOf(index[0]++);
        if (interceptor != null)
            qcm = interceptor.intercept(key, qcm);
        if (qcm != null)
            qcms.add(qcm);
    }

    static Qcm parseBlock(List<String> lines) {
        StringBuilder question = new StringBuilder();
        Qcm qcm = new Qcm();
        String evalType = null;
        Boolean caseSensitive = null;
        for (String line : lines) {
            Matcher property = PROPERTY.matcher(line);
            // Order of tests matters: "+x" or "-5", without a space, fall through to question
            // text.
            if (line.startsWith("+ ") || line.startsWith("* ") || line.equals("+") || line.equals("*")) {
                qcm.addProposition(new Qcm.Proposition(line.substring(1).trim(), true));
            } else if (line.startsWith("[x]") || line.startsWith("[X]")) {
                qcm.addProposition(new Qcm.Proposition(line.substring(3).trim(), true));
            } else if (line.startsWith("[ ]") || line.startsWith("[]")) {
                // Covers both "[ ]" and "[]" by cutting after the first ']'.
                qcm.addProposition(new Qcm.Proposition(line.substring(line.indexOf(']') + 1).trim(), false));
            } else if (line.startsWith("- ") || line.equals("-")) {
                qcm.addProposition(new Qcm.Proposition(line.substring(1).trim(), false));
            } else if (line.startsWith("#") || line.startsWith(">")) {
                qcm.addComment(line.substring(1).trim());
            } else if (property.matches()) {
                String name = property.group(1).toLowerCase();
                String value = property.group(2).trim();
                switch (name) {
                    case "type":
                        qcm.setType(value);
                        break;
                    case "id":
                        qcm.setId(value);
                        break;
                    case "randomization":
                        qcm.setPropositionRandomizationType(value);
                        break;
                    case "max":
                        qcm.setMaxPropositionPerExercise(ToolKits.parseInt(value, -1));
                        break;
                    case "max_true":
                        qcm.setMaxTruePropositionPerExercise(ToolKits.parseInt(value, -1));
                        break;
                    case "eval":
                        // eval and case_sensitive are held until the end so they reach every
                        // proposition, even those written before the property line.
                        evalType = value;
                        break;
                    case "case_sensitive":
                        // "true", "yes" (any case) or "1" give true; any other value sets false
                        // rather than leaving the default.
                        caseSensitive = "true".equalsIgnoreCase(value) || "1".equals(value) || "yes".equalsIgnoreCase(value);
                        break;
                    default:
                        // Unknown property names are kept as extras on the qcm.
                        qcm.putExtra(name, value);
                }
            } else {
                // The prefix is removed only on the first question line; later lines are joined
                // with a newline.
                String text = question.length() == 0 ? QUESTION_PREFIX.matcher(line).replaceFirst("") : line;
                if (question.length() > 0)
                    question.append('\n');
                question.append(text);
            }
        }
        // A block holding only comments or properties yields no qcm.
        if (question.length() == 0 && !qcm.hasProposition())
            return null;
        qcm.setQuestion(new Qcm.Question(question.toString()));
        for (Qcm.Proposition proposition : qcm.getPropositions()) {
            if (evalType != null)
                proposition.setEvalType(evalType);
            if (caseSensitive != null)
                proposition.setCaseSensitive(caseSensitive);
        }
        if (qcm.getId() == null)
            qcm.setId(String.valueOf((question + ":" + qcm.getPropositionCount()).hashCode()));
        return qcm;
    }
}
