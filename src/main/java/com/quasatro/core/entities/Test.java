/*
 * Runs one pass over a questionnaire: the constructor turns its qcms into exercises, each with its
 * own arranged and trimmed proposition list, and sets the clock from the config duration. State,
 * time left, start time and elapsed time are plain fields that outside code updates; reset puts
 * them back to their start values and resets each exercise without rebuilding them. Rating uses
 * the policy named by the questionnaire config, resolved through Quasatro on every call, and
 * getCopySheet builds and rates a fresh copy sheet each time.
 */
package com.quasatro.core.entities;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.interfaces.PropositionRandomizationTypeHandler;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.ToolKits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * One run of a questionnaire: its exercises, the time left, the state and the copy sheet.
 */
public class Test implements Serializable {
    /**
     * Stored as plain ints in state; nothing in this class checks the moves between them.
     */
    public static final int STATE_PREPARED = 0, STATE_RUNNING = 1, STATE_PAUSED = 2, STATE_FINISHED = 4,
            STATE_TIMEOUT = 6, STATE_ABORTED = 8;

    public enum ExerciseSubmissionType {
        simultaneously, sequential
    }

    Questionnaire questionnaire;
    List<Exercise> exercises = new ArrayList<>();
    /**
     * Public and writable from outside; set from the config duration at construction and on reset.
     */
    public long timeLeft;
    public int state = STATE_PREPARED;
    long startedAt;
    long elapsedTime;
    ExerciseSubmissionType submissionType = ExerciseSubmissionType.simultaneously;
    Bundle extras;
    /**
     * Transient, so Java serialization drops it; each getCopySheet call rebuilds it anyway.
     */
    transient CopySheet copySheet;

    public Test() {
    }

    public Test(Questionnaire questionnaire) {
        this(questionnaire, new Random());
    }

    /**
     * Builds an exercise per qcm (in random order when the config asks it, cut to the session
     * maximum), each showing its propositions arranged by the qcm's randomization type and cut to
     * the qcm's maximums.
     */
    public Test(Questionnaire questionnaire, Random random) {
        // The questionnaire must not be null, as its config is read at once.
        this.questionnaire = questionnaire;
        QSummary.Config config = questionnaire.getConfig();
        this.timeLeft = config.getDuration();
        // Works on a copy, so shuffling and trimming never reorder the questionnaire's own list.
        List<Qcm> qcms = new ArrayList<>(questionnaire.getQcms());
        if (config.isRandomEnable())
            Collections.shuffle(qcms, random);
        int max = config.getMaxQuestionCountPerSession();
        // Zero or a negative maximum means no cap. With 10 qcms and a maximum of 4, only the first
        // 4 of the possibly shuffled list become exercises.
        if (max > 0 && max < qcms.size())
            qcms = qcms.subList(0, max);
        for (Qcm qcm : qcms)
            exercises.add(new Exercise(qcm, arrange(qcm, random)));
    }

    static List<Qcm.Proposition> arrange(Qcm qcm, Random random) {
        PropositionRandomizationTypeHandler handler = Quasatro.retrievePropositionRandomizationTypeHandler(qcm, PropositionRandomizationTypeHandler.IF_NEEDED);
        // Order is settled before trimming, so which propositions survive the cut depends on the
        // shuffle.
        List<Qcm.Proposition> list = handler.arrange(qcm, qcm.getPropositions(), random);
        int maxTrue = qcm.getMaxTruePropositionPerExercise();
        int max = qcm.getMaxPropositionPerExercise();
        // Each limit is off when zero or negative. A true proposition past the true limit is
        // skipped, while false ones are kept until the total limit is hit: with [T1, F1, T2, F2,
        // T3], maxTrue 1 and max 3 the result is [T1, F1, F2].
        if (maxTrue > 0 || max > 0) {
            List<Qcm.Proposition> kept = new ArrayList<>();
            int trueCount = 0;
            for (Qcm.Proposition proposition : list) {
                if (max > 0 && kept.size() >= max)
                    break;
                if (proposition.getTruth()) {
                    if (maxTrue > 0 && trueCount >= maxTrue)
                        continue;
                    trueCount++;
                }
                kept.add(proposition);
            }
            list = kept;
        }
        return list;
    }

    public Questionnaire getQuestionnaire() {
        return questionnaire;
    }

    public void setQuestionnaire(Questionnaire questionnaire) {
        this.questionnaire = questionnaire;
    }

    public QSummary.Config getQuestionnaireConfig() {
        return questionnaire != null ? questionnaire.getConfig() : null;
    }

    public QSummary.Config getConfig() {
        return getQuestionnaireConfig();
    }

    public List<Exercise> getExercises() {
        return exercises;
    }

    public Exercise getExercise(int index) {
        return exercises.get(index);
    }

    public int getExerciseCount() {
        return exercises.size();
    }

    public int indexOf(Exercise exercise) {
        return exercises.indexOf(exercise);
    }

    public int getProspectedCount() {
        int count = 0;
        // Counts the exercises that report isProspected; getComposedCount returns the same number.
        for (Exercise exercise : exercises)
            if (exercise.isProspected())
                count++;
        return count;
    }

    public int getNotProspectedCount() {
        return exercises.size() - getProspectedCount();
    }

    public int getComposedCount() {
        return getProspectedCount();
    }

    public boolean isInfinite() {
        // A missing questionnaire or a duration of zero or less means no time limit.
        return questionnaire == null || questionnaire.getConfig().getDuration() <= 0;
    }

    public boolean isValid() {
        // Needs a questionnaire and at least one exercise; an empty questionnaire gives none.
        return questionnaire != null && !exercises.isEmpty();
    }

    public long getTimeLeft() {
        return timeLeft;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getStartedAt() {
        return startedAt;
    }

    void setStartedAt(long startedAt) {
        this.startedAt = startedAt;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public ExerciseSubmissionType getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(ExerciseSubmissionType submissionType) {
        this.submissionType = submissionType;
    }

    /**
     * The policy the questionnaire names, else the system default.
     */
    public RatingPolicy getRatingPolicy() {
        // Falls back to the default when there is no config, no definition, or no factory found
        // for the definition's type.
        QSummary.Config config = getQuestionnaireConfig();
        RatingPolicyDefinition definition = config != null ? config.getRatingPolicyDefinition() : null;
        if (definition == null)
            return Quasatro.getDefaultRatingPolicy();
        return Quasatro.retrieveRatingPolicyFactory(definition.getType(), null) != null
                ? Quasatro.retrieveRatingPolicyFactory(definition.getType()).create(definition)
                : Quasatro.getDefaultRatingPolicy();
    }

    /**
     * The copy sheet of the answers given so far, rated with the test's policy.
     */
    public CopySheet getCopySheet() {
        // A new sheet is built and rated on every call, so it reflects the current answers but
        // repeats the rating work; the field only holds the latest one.
        copySheet = new CopySheet(this);
        getRatingPolicy().rate(copySheet);
        return copySheet;
    }

    public Rating getRating() {
        // Builds and rates a fresh copy sheet on each call.
        return getCopySheet().getRating();
    }

    public Rating getExerciseRating(int index) {
        return getExerciseRating(index, false);
    }

    public Rating getExerciseRating(int index, boolean treat) {
        // Rates one exercise with the test's policy; an out-of-range index throws from the list
        // lookup.
        return getExercise(index).getRating(getRatingPolicy(), treat);
    }

    /**
     * The questionnaire as written in the package (this test may show part of it).
     */
    public Questionnaire getOriginalQuestionnaire() {
        return questionnaire;
    }

    public String getTitle() {
        return questionnaire != null ? questionnaire.getTitle() : null;
    }

    public Bundle getExtras() {
        // Created on first use, so extras stay null for tests that never set any.
        if (extras == null)
            extras = new Bundle();
        return extras;
    }

    public Object putExtra(String key, Object value) {
        return getExtras().put(key, value);
    }

    public void putExtras(java.util.Map<String, ?> values) {
        // A null map is ignored.
        if (values != null)
            getExtras().putAll(values);
    }

    public String getStringExtra(String key) {
        // Reads without creating the bundle and returns the value's toString, so extras that
        // aren't strings come back as text.
        Object value = extras != null ? extras.get(key) : null;
        return value != null ? value.toString() : null;
    }

    public void reset() {
        for (Exercise exercise : exercises)
            exercise.reset();
        // The exercises themselves are kept, not rebuilt or reshuffled; time goes back to the full
        // duration, or 0 without a questionnaire.
        timeLeft = questionnaire != null ? questionnaire.getConfig().getDuration() : 0;
        elapsedTime = 0;
        startedAt = 0;
        state = STATE_PREPARED;
        copySheet = null;
    }

    @Override
    public String toString() {
        return ToolKits.toJson(this);
    }
}
