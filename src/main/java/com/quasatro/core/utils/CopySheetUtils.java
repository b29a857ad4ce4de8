package com.quasatro.core.utils;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;

import java.util.ArrayList;
import java.util.List;

public final class CopySheetUtils {
    private CopySheetUtils() {
    }

    /**
     * Rebuilds the test a copy sheet records: an exercise per sheet, on the qcm of the
     * questionnaire with the same id (or signature), showing the recorded propositions and
     * holding the recorded answers. Null when a sheet has no qcm in the questionnaire, unless
     * allowNullTest is false, which then throws.
     */
    public static Test restoreAsTest(CopySheet copySheet, Questionnaire questionnaire, boolean allowNullTest) {
        Test test = new Test();
        test.setQuestionnaire(questionnaire);
        List<Exercise> exercises = new ArrayList<>();
        for (CopySheet.Sheet sheet : copySheet.getSheets()) {
            Qcm qcm = find(questionnaire, sheet);
            if (qcm == null) {
                if (allowNullTest)
                    return null;
                throw new IllegalStateException("No qcm found in the questionnaire for the sheet of qcm " + sheet.getQcmId());
            }
            Exercise exercise = new Exercise(qcm, sheet.getPropositions() != null ? sheet.getPropositions() : qcm.getPropositions());
            exercise.setAnswers(sheet.getAnswers());
            exercise.setProspected(sheet.isComposed());
            exercises.add(exercise);
        }
        test.getExercises().addAll(exercises);
        test.setState(copySheet.getState());
        test.setElapsedTime(copySheet.getElapsedTime());
        return test;
    }

    static Qcm find(Questionnaire questionnaire, CopySheet.Sheet sheet) {
        for (Qcm qcm : questionnaire.getQcms())
            if (sheet.getQcmId() != null && sheet.getQcmId().equals(qcm.getId()))
                return qcm;
        for (Qcm qcm : questionnaire.getQcms())
            if (sheet.getQcmSignature() != null && sheet.getQcmSignature().equals(qcm.getSignature()))
                return qcm;
        return null;
    }
}
