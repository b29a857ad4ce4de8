/*
 * Maps one named flag, compat_bt_3_and_lower, onto two limits in the package's quiz definition.
 * Applying it writes at most 4 propositions and 1 true answer per exercise, extracting it writes 0
 * for both, and it counts as set while either limit is above 0. Any other flag name is ignored by
 * every method. getCompatFlags proposes the flag from the build tools version alone, without
 * reading the limits.
 */
package com.solrozo.qcm.utils;

import com.quasatro.core.io.QPackage;
import com.quasatro.quizzer.core.entities.Quiz;

import java.util.ArrayList;
import java.util.List;

public abstract class CompatFlags {

    /**
     * Returns only the flags it applied, and a repeated flag is applied and listed again. A
     * package with no quiz gets nothing written and an empty result.
     */
    public static String[] withCompatFlags(QPackage qp, String ...flags) {
        if (Quiz.from(qp) == null) {
            return new String[0];
        }
        List<String> survivors = new ArrayList<>();
        for (String flag:flags) {
            if ("compat_bt_3_and_lower".equals(flag)) {
                applyCompatDefinition(qp);
                survivors.add(flag);
            }
        }

        return survivors.toArray(new String[survivors.size()]);
    }

    private static void applyCompatDefinition(QPackage qp) {
        new Quiz.DefinitionBuilder()
                .setMaxPropositionPerCountExercise(4)
                .setMaxTrueAnswerCountPerExercise(1)
                .create(qp);
    }

    private static boolean hasCompatLimits(QPackage qp) {
        Quiz quiz = Quiz.from(qp);
        if (quiz == null) {
            return false;
        }
        // Either limit alone is enough, so limits of 0 and 1 still read as set.
        return quiz.getMaxPropositionPerCountExercise() > 0 || quiz.getMaxTrueAnswerCountPerExercise() > 0 ;
    }

    public static boolean isCompatFlagSet(QPackage qp, String flag) {
        if ("compat_bt_3_and_lower".equals(flag))
            return hasCompatLimits(qp);
        else return false;
    }

    public static String[] extractCompatFlags(QPackage qp, String... flags) {
        if (Quiz.from(qp) == null) {
            return new String[0];
        }
        List<String> removed = new ArrayList<>();
        for (String flag:flags) {
            if ("compat_bt_3_and_lower".equals(flag)) {
                resetCompatLimits(qp);
                removed.add(flag);
            }
        }
        return removed.toArray(new String[removed.size()]);
    }

    private static void resetCompatLimits(QPackage qp) {
        new Quiz.DefinitionBuilder()
                .setMaxPropositionPerCountExercise(0)
                .setMaxTrueAnswerCountPerExercise(0)
                .create(qp);
    }

    public static String[] getCompatFlags(QPackage qp) {
        if (qp == null)
            return new String[0];
        Quiz quiz = Quiz.from(qp);
        if (quiz == null) {
            return new String[0];
        }

        // For example, version 3.5 yields the flag and 4.0 yields none.
        if (qp.getSummary().getConfig().getBuildToolsVersion() < 4f) {
            return new String[]{"compat_bt_3_and_lower"};
        }
        return new String[0];
    }
}
