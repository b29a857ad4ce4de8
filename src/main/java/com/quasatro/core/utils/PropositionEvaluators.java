/*
 * Supplies ready-made rules for deciding whether two propositions match, from identity through
 * label equality, substring, regular expression, numeric value and edit-distance similarity. Each
 * label rule reads case sensitivity, and the similarity rule also its threshold, from its first
 * argument, so the expected proposition goes first and the given answer second. For the label
 * rules, two null propositions match and one null never does.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.interfaces.Evaluator;

import java.util.regex.Pattern;

import app.util2.StringUtils2;

public interface PropositionEvaluators {
    Evaluator<Qcm.Proposition> EQUALS = new Evaluator<Qcm.Proposition>() {
        @Override
        public boolean equals(Qcm.Proposition o, Qcm.Proposition o1) {
            // When only o1 is null it is passed to sameAs, so the result then depends on that
            // method.
            return (o == null && o1 == null) || (o != null && o.sameAs(o1));
        }
    };
    Evaluator<Qcm.Proposition> LABEL_EQUALS = new Evaluator<Qcm.Proposition>() {
        @Override
        public boolean equals(Qcm.Proposition o, Qcm.Proposition o1) {
            // Two null labels count as equal; a single null label never matches.
            return (o == null || o1 == null) ? o == o1 : (o1.getLabel() == null && o.getLabel() == null)
                    || (o1.getLabel() != null && o.getLabel() != null && (o.isCaseSensitive() ? o1.getLabel().equals(o.getLabel()) : o1.getLabel().equalsIgnoreCase(o.getLabel())));
        }
    };
    Evaluator<Qcm.Proposition> LABEL_MATH_EQUALS = new Evaluator<Qcm.Proposition>() {
        @Override
        public boolean equals(Qcm.Proposition o, Qcm.Proposition o1) {
            return (o == null && o1 == null) || (o != null && o1 != null && StringUtils2.toDouble(o.getLabel()) == StringUtils2.toDouble(o1.getLabel()));
        }
    };
    Evaluator<Qcm.Proposition> LABEL_CONTAINS = new Evaluator<Qcm.Proposition>() {
        @Override
        public boolean equals(Qcm.Proposition o, Qcm.Proposition o1) {
            // True when o1's label contains o's label, so "cat" against "concatenate" matches.
            return (o == null || o1 == null) ? o == o1 : (o1.getLabel() == null && o.getLabel() == null)
                    || (o1.getLabel() != null && o.getLabel() != null && (o.isCaseSensitive() ? o1.getLabel().contains(o.getLabel()) : o1.getLabel().toLowerCase().contains(o.getLabel().toLowerCase())));
        }
    };
    Evaluator<Qcm.Proposition> LABEL_MATCH = new Evaluator<Qcm.Proposition>() {
        @Override
        public boolean equals(Qcm.Proposition o, Qcm.Proposition o1) {
            // o's label is compiled as a pattern on every call and must match all of o1's label,
            // not just part; an invalid pattern throws PatternSyntaxException.
            return (o == null || o1 == null) ? o == o1 : (o1.getLabel() == null && o.getLabel() == null)
                    || (o1.getLabel() != null && o.getLabel() != null && (o.isCaseSensitive() ? Pattern.compile(o.getLabel()) : Pattern.compile(o.getLabel(), Pattern.CASE_INSENSITIVE)).matcher(o1.getLabel()).matches());
        }
    };
    /**
     * DEFAULT refers to the same instance as EQUALS.
     */
    Evaluator<Qcm.Proposition> DEFAULT = EQUALS;

    Evaluator<Qcm.Proposition> LABEL_LEVENSHTEIN_DISTANCE = new Evaluator<Qcm.Proposition>() {

        @Override
        public boolean equals(Qcm.Proposition p1, Qcm.Proposition p2) {

            if (p1 == null || p2 == null) return p1 == p2;
            String label1 = p1.getLabel(), label2 = p2.getLabel();

            // Catches the same label instance, including both null, before any comparison work.
            if (label1 == label2) return true;
            if (label1 == null || label2 == null) return false;

            if (!p1.isCaseSensitive()) {

                label1 = label1.toLowerCase();
                label2 = label2.toLowerCase();
            }

            // The threshold comes from the first proposition's extras, 0.7 unless set there, and
            // the similarity must exceed it strictly.
            double threshold = p1.getExtras().getDouble("quasatro_expected_label_minimum_levenshtein_distance", 0.7d);

            double result = computeSimilarity(label1, label2);

            return result > threshold;
        }

        private int editDistance(String s1, String s2) {
            s1 = s1.toLowerCase();
            s2 = s2.toLowerCase();

            // Keeps one row of the Levenshtein table: costs[j] holds the previous row until
            // overwritten, and lastValue carries the current row's cell to the left;
            // editDistance("kitten", "sitting") ends with costs[7] equal to 3.
            int[] costs = new int[s2.length() + 1];
            for (int i = 0; i <= s1.length(); i++) {
                int lastValue = i;
                for (int j = 0; j <= s2.length(); j++) {
                    if (i == 0)
                        costs[j] = j;
                    else {
                        if (j > 0) {
                            int newValue = costs[j - 1];
                            if (s1.charAt(i - 1) != s2.charAt(j - 1))
                                newValue = Math.min(Math.min(newValue, lastValue), costs[j]) + 1;
                            costs[j - 1] = lastValue;

                            lastValue = newValue;
                        }
                    }
                }
                if (i > 0)
                    costs[s2.length()] = lastValue;
            }
            return costs[s2.length()];
        }

        public double computeSimilarity(String s1, String s2) {
            String longer = s1, shorter = s2;
            if (s1.length() < s2.length()) { // longer should always have greater length
                longer = s2;
                shorter = s1;
            }
            int longerLength = longer.length();
            if (longerLength == 0) {
                return 1.0; /* both strings are zero length */
            }
            // Turns the distance into a score from 0 to 1 relative to the longer length: "colour"
            // against "color" gives (6 - 1) / 6, about 0.83, which passes the 0.7 default, while
            // "sitting" against "kitten" gives 4 / 7, about 0.57, which fails.
            return (longerLength - editDistance(longer, shorter)) / (double) longerLength;

        }
    };
}
