/*
 * Detects, applies and removes a quiz-definition patch for packages built with build tools older
 * than 4.0, identified by the single issue key ISSUE_CHALLENGE_COMPAT_BETWEEN_3_AND_LOWER.
 * scanCompatibilityIssue reports the issue from the package's build tools version. applyPatch
 * writes limits into the quiz definition, isPatched checks for them, and removePatch resets them
 * to zero. Packages that Quiz.from cannot read as a quiz yield false or empty arrays throughout.
 */
package com.solrozo.qcm.utils;

import com.quasatro.core.io.QPackage;
import com.quasatro.quizzer.core.entities.Quiz;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Utils for build tool compatibility
 */
public class BuildToolCompatibilityUtils {
    public static final String ISSUE_CHALLENGE_COMPAT_BETWEEN_3_AND_LOWER = "compat_bt_3_and_lower";

    /**
     * Unknown issue keys, including null, return false.
     */
    public static boolean isPatched(QPackage qp, String issue) {
        if (ISSUE_CHALLENGE_COMPAT_BETWEEN_3_AND_LOWER.equals(issue)) {
            return checkV3Patch(qp);
        }
        return false;
    }

    private static boolean checkV3Patch(QPackage qp) {
        Quiz quiz = Quiz.from(qp);
        if (quiz == null)
            return false;
        // Patched means either limit is positive; after removePatch both are 0, so this returns
        // false.
        return quiz.getMaxPropositionPerCountExercise() > 0 || quiz.getMaxTrueAnswerCountPerExercise() > 0;
    }

    /**
     * Returns the issues actually applied, in request order. Unknown keys are skipped, and a key
     * passed twice is applied and listed twice. An IOException from writing the definition ends
     * the loop and no receipt is returned.
     */
    public static String[] applyPatch(QPackage qp, String... issues) throws IOException {
        if (Quiz.from(qp) == null)
            return new String[0];
        List<String> receipt = new ArrayList<>();
        for (String issue : issues) {
            if (ISSUE_CHALLENGE_COMPAT_BETWEEN_3_AND_LOWER.equals(issue)) {
                applyV3Path(qp);
                receipt.add(issue);
            }
        }
        return receipt.toArray(new String[receipt.size()]);
    }

    private static void applyV3Path(QPackage qp) throws IOException {
        // Writes a definition allowing at most 4 propositions and 1 true answer per exercise,
        // which makes checkV3Patch return true.
        new Quiz.DefinitionBuilder()
                .setMaxPropositionPerCountExercise(4)
                .setMaxTrueAnswerCountPerExercise(1)
                .create(qp);
    }

    /**
     * Mirrors applyPatch and reports the removed issues the same way.
     */
    public static String[] removePatch(QPackage qp, String... issues) throws IOException {
        if (Quiz.from(qp) == null)
            return new String[0];
        List<String> receipt = new ArrayList<>();
        for (String issue : issues) {
            if (ISSUE_CHALLENGE_COMPAT_BETWEEN_3_AND_LOWER.equals(issue)) {
                removeV3Path(qp);
                receipt.add(issue);
            }
        }
        return receipt.toArray(new String[receipt.size()]);
    }

    private static void removeV3Path(QPackage qp) throws IOException {
        new Quiz.DefinitionBuilder()
                .setMaxPropositionPerCountExercise(0)
                .setMaxTrueAnswerCountPerExercise(0)
                .create(qp);
    }

    public static String[] scanCompatibilityIssue(QPackage qp) {
        if (qp == null)
            return new String[0];
        if (Quiz.from(qp) == null)
            return new String[0];
        // For example, version 3.5 reports the issue, while 4.0 or higher reports none.
        boolean v3 = qp.getSummary().getConfig().getBuildToolsVersion() < 4.0f;
        if (v3) {
            return new String[]{ISSUE_CHALLENGE_COMPAT_BETWEEN_3_AND_LOWER};
        }
        return new String[0];
    }
}
