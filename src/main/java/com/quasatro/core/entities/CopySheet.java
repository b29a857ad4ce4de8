/*
 * Records a test for storage and later restore. The Test constructor takes the questionnaire id
 * and signature, the elapsed time, the state and the extras, and turns each exercise into a Sheet
 * holding its expected and given answers and its rating at that moment. toString writes JSON that
 * from reads back, which QRunner uses to save and restore a run. The overall rating is not
 * computed here and stays null until setRating is called.
 */
package com.quasatro.core.entities;

import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.ToolKits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The record of a test: one sheet per exercise with the answers given and their rating, and the
 * total rating of the test.
 */
public class CopySheet extends Entity {
    public static final String TAG = "copy_sheet";

    /**
     * The id and the signature identify the questionnaire the sheets were answered against.
     */
    String questionnaireId;
    String questionnaireSignature;
    String ratingPolicyType;
    /**
     * One sheet per exercise, in the order of the test's exercises.
     */
    List<Sheet> sheets = new ArrayList<>();
    /**
     * Null until setRating is called; getScore then returns 0.
     */
    Rating rating;
    long elapsedTime;
    int state;

    public CopySheet() {
        super();
    }

    public CopySheet(Test test) {
        // Each sheet built from a test gets a newly generated id.
        super(ToolKits.generateID(null));
        Questionnaire questionnaire = test.getQuestionnaire();
        if (questionnaire != null) {
            this.questionnaireId = questionnaire.getId();
            // The signature is the last one the questionnaire computed, taken as is.
            this.questionnaireSignature = questionnaire.getLastComputedSignature();
        }
        this.elapsedTime = test.getElapsedTime();
        this.state = test.getState();
        for (Exercise exercise : test.getExercises())
            sheets.add(new Sheet(exercise));
        // The test's extras are carried over, for example the "privacy_enabled" mark TestManager
        // puts on a private retake.
        if (test.extras != null)
            putExtras(test.extras);
    }

    public static CopySheet from(String json) {
        return ToolKits.fromJson(json, CopySheet.class);
    }

    public String getQuestionnaireId() {
        return questionnaireId;
    }

    public String getQuestionnaireSignature() {
        return questionnaireSignature;
    }

    public List<Sheet> getSheets() {
        return sheets;
    }

    public Sheet getSheet(int index) {
        return sheets.get(index);
    }

    public int getSheetCount() {
        return sheets.size();
    }

    public Rating getRating() {
        return rating;
    }

    public void setRating(Rating rating) {
        this.rating = rating;
    }

    public String getRatingPolicyType() {
        return ratingPolicyType;
    }

    public void setRatingPolicyType(String ratingPolicyType) {
        this.ratingPolicyType = ratingPolicyType;
    }

    public double getScore() {
        return rating != null ? rating.getReachedMarks() : 0;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public long getCreatedAtMillisec() {
        return getCreatedAtTimeStamp();
    }

    public int getState() {
        return state;
    }

    /**
     * An empty sheet list gives true, since no sheet fails the check.
     */
    public boolean isExercisesFullyComposed() {
        for (Sheet sheet : sheets)
            if (!sheet.isComposed())
                return false;
        return true;
    }

    /**
     * Every exercise answered without a single failure and with every success expected.
     */
    public boolean isExercisesFlawless() {
        // A sheet with no rating, or one whose rating is not total, makes the whole sheet not
        // flawless.
        for (Sheet sheet : sheets)
            if (sheet.getRating() == null || !sheet.getRating().isTotal())
                return false;
        // Unlike isExercisesFullyComposed, an empty sheet list gives false here.
        return !sheets.isEmpty();
    }

    @Override
    public String toString() {
        return ToolKits.toJson(this);
    }

    /**
     * The answers given to one exercise and their rating.
     */
    public static class Sheet implements Serializable {
        String qcmId;
        String qcmSignature;
        String qcmType;
        String ratingType;
        List<Qcm.Proposition> propositions;
        List<Qcm.Proposition> answers;
        boolean composed;
        Rating rating;
        long createdAtMillisec;
        Bundle extras;

        public Sheet() {
        }

        public Sheet(Exercise exercise) {
            this.qcmId = exercise.getId();
            this.qcmSignature = exercise.getQcmSignature();
            this.qcmType = exercise.getQcmType();
            this.ratingType = exercise.getRatingType();
            // New lists, so later adding or removing answers on the exercise does not change this
            // sheet; the proposition objects themselves are shared.
            this.propositions = new ArrayList<>(exercise.getCorrectAnswers());
            this.answers = new ArrayList<>(exercise.getAnswers());
            // Composed follows the prospected flag that TestManager.answer sets.
            this.composed = exercise.isProspected();
            // Rated once, when the sheet is built; later answers do not update it.
            this.rating = exercise.rate();
            this.createdAtMillisec = System.currentTimeMillis();
            if (exercise.extras != null)
                this.extras = new Bundle(exercise.extras);
        }

        public String getQcmId() {
            return qcmId;
        }

        public String getQcmSignature() {
            return qcmSignature;
        }

        public String getQcmType() {
            return qcmType;
        }

        public String getRatingType() {
            return ratingType;
        }

        public List<Qcm.Proposition> getPropositions() {
            return propositions;
        }

        public int getPropositionCount() {
            return propositions != null ? propositions.size() : 0;
        }

        public List<Qcm.Proposition> getAnswers() {
            return answers;
        }

        public boolean isComposed() {
            return composed;
        }

        public Rating getRating() {
            return rating;
        }

        public void setRating(Rating rating) {
            this.rating = rating;
        }

        public long getCreatedAtMillisec() {
            return createdAtMillisec;
        }

        public Object getExtra(String key) {
            return extras != null ? extras.get(key) : null;
        }

        public String getStringExtra(String key) {
            Object value = getExtra(key);
            return value != null ? value.toString() : null;
        }

        public Bundle getExtras() {
            // Created on first access so callers can add extras; getExtra does not create it and
            // returns null instead.
            if (extras == null)
                extras = new Bundle();
            return extras;
        }

        @Override
        public String toString() {
            return ToolKits.toJson(this);
        }
    }
}
