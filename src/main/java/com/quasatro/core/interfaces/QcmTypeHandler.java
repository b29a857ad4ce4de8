/*
 * Describes how each qcm type is answered and which rating type it uses by default, with Basic
 * holding those values and one constant per known type. The answer mode drives the defaults: only
 * selections allow proposition shuffling, and createDefaultAnswers builds the starting answers
 * differently for selecting, ordering and typed input.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The rule of a qcm type: how its exercise is answered (by flagging the shown propositions, by
 * ordering them or by typing labels) and which rating type rates it by default.
 */
public interface QcmTypeHandler {
    /**
     * Answer modes as ints; any value other than select or order falls into the input branch of
     * createDefaultAnswers.
     */
    int ANSWER_MODE_SELECT = 0, ANSWER_MODE_ORDER = 1, ANSWER_MODE_INPUT = 2;

    String getName();

    String getDefaultRatingType();

    int getAnswerMode();

    default boolean isSelection() {
        return getAnswerMode() == ANSWER_MODE_SELECT;
    }

    /**
     * Whether shuffling the propositions keeps the meaning: only for selections.
     */
    default boolean isTypeAllowPropositionRandomization() {
        return isSelection();
    }

    /**
     * The answers an exercise starts with, built from the propositions it shows.
     */
    default List<Qcm.Proposition> createDefaultAnswers(List<Qcm.Proposition> shown) {
        List<Qcm.Proposition> answers = new ArrayList<>();
        switch (getAnswerMode()) {
            case ANSWER_MODE_SELECT:
                for (Qcm.Proposition proposition : shown) {
                    Qcm.Proposition answer = proposition.copy();
                    // Copies with truth cleared, so a selection exercise starts with nothing
                    // flagged.
                    answer.setTruth(false);
                    answers.add(answer);
                }
                break;
            case ANSWER_MODE_ORDER:
                for (Qcm.Proposition proposition : shown)
                    answers.add(proposition.copy());
                // Reshuffles up to 8 times until the order differs from the shown one, using a new
                // Random rather than the test's. With two propositions each try keeps the order
                // half the time, so about 1 in 256 exercises still start in the shown order;
                // propositions that compare equal never change the order, and a single one is left
                // as is.
                if (answers.size() > 1) {
                    Random random = new Random();
                    List<Qcm.Proposition> original = new ArrayList<>(answers);
                    for (int attempt = 0; attempt < 8 && answers.equals(original); attempt++)
                        Collections.shuffle(answers, random);
                }
                break;
            default:
                int count = 0;
                for (Qcm.Proposition proposition : shown)
                    if (proposition.getTruth() || getDefaultRatingType().startsWith("match"))
                        count++;
                // An open-ended qcm gets at most one blank, and none when no shown proposition is
                // true.
                if (Qcm.TYPE_OPEN.equals(getName()))
                    count = Math.min(count, 1);
                for (int i = 0; i < count; i++) {
                    Qcm.Proposition answer = new Qcm.Proposition();
                    answer.setTruth(true);
                    answers.add(answer);
                }
        }
        return answers;
    }

    /**
     * Fixed name, rating type and mode given at construction; every other behaviour comes from the
     * interface defaults.
     */
    class Basic implements QcmTypeHandler {
        final String name;
        final String defaultRatingType;
        final int answerMode;

        public Basic(String name, String defaultRatingType, int answerMode) {
            this.name = name;
            this.defaultRatingType = defaultRatingType;
            this.answerMode = answerMode;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getDefaultRatingType() {
            return defaultRatingType;
        }

        @Override
        public int getAnswerMode() {
            return answerMode;
        }
    }

    /**
     * The auto type behaves like select-all: selection mode rated with found_all.
     */
    QcmTypeHandler DEFAULT = new Basic(Qcm.TYPE_AUTO, "found_all", ANSWER_MODE_SELECT);
    QcmTypeHandler SELECT_EACH = new Basic(Qcm.TYPE_SELECT_EACH, "found_each", ANSWER_MODE_SELECT);
    QcmTypeHandler SELECT_ALL = new Basic(Qcm.TYPE_SELECT_ALL, "found_all", ANSWER_MODE_SELECT);
    QcmTypeHandler OPEN_ENDED = new Basic(Qcm.TYPE_OPEN, "found_one", ANSWER_MODE_INPUT);
    QcmTypeHandler PUT_IN_ORDER = new Basic(Qcm.TYPE_PUT_IN_ORDER, "match_all", ANSWER_MODE_ORDER);
    QcmTypeHandler TYPE_MATCH_EACH_COLUMN = new Basic(Qcm.TYPE_MATCH_EACH_COLUMN, "match_each", ANSWER_MODE_ORDER);
    QcmTypeHandler TYPE_MATCH_ALL_COLUMN = new Basic(Qcm.TYPE_MATCH_ALL_COLUMN, "match_all", ANSWER_MODE_ORDER);
    QcmTypeHandler FILL_IN_EACH_BLANK = new Basic(Qcm.TYPE_FILL_IN_EACH_BLANK, "match_each", ANSWER_MODE_INPUT);
    QcmTypeHandler FILL_IN_ALL_BLANK = new Basic(Qcm.TYPE_FILL_IN_ALL_BLANK, "match_all", ANSWER_MODE_INPUT);
    QcmTypeHandler ENUMERATE_EACH = new Basic(Qcm.TYPE_ENUMERATE_EACH, "found_each", ANSWER_MODE_INPUT);
    QcmTypeHandler ENUMERATE_ALL = new Basic(Qcm.TYPE_ENUMERATE_ALL, "found_all", ANSWER_MODE_INPUT);
}
