package com.quasatro.core.entities;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.QcmTypeHandler;
import com.quasatro.core.interfaces.RatingTypeHandler;
import com.quasatro.core.interfaces.SignatureHolder;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.ToolKits;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A qcm as put to the user in a test: the propositions shown (the correct answers, with their
 * truth), and the user's answers (copies of them with the chosen truth, or typed labels).
 */
public class Exercise implements IDHolder, SignatureHolder, Serializable {
    String id;
    String qcmSignature;
    String type;
    String ratingType;
    Qcm.Question question;
    List<Qcm.Comment> comments;
    List<Qcm.Proposition> correctAnswers;
    List<Qcm.Proposition> answers;
    boolean prospected;
    boolean treated;
    Bundle extras;
    transient Qcm qcm;

    public Exercise() {
    }

    /**
     * @param shown the propositions shown, in the order shown.
     */
    public Exercise(Qcm qcm, List<Qcm.Proposition> shown) {
        this.qcm = qcm;
        this.id = qcm.getId();
        this.qcmSignature = qcm.getSignature();
        this.type = qcm.getType() != null ? qcm.getType() : Qcm.TYPE_AUTO;
        this.question = qcm.getQuestion();
        this.comments = new ArrayList<>(qcm.getComments());
        this.correctAnswers = new ArrayList<>(shown);
        if (qcm.extras != null) {
            this.extras = new Bundle(qcm.extras);
            this.ratingType = this.extras.getString("quasatro_rating_type", null);
        }
        reset();
    }

    public Exercise(Qcm qcm) {
        this(qcm, qcm.getPropositions());
    }

    @Override
    public String getId() {
        return id;
    }

    public Qcm getQcm() {
        return qcm;
    }

    void setQcm(Qcm qcm) {
        this.qcm = qcm;
    }

    public String getQcmType() {
        return type;
    }

    public String getType() {
        return type;
    }

    public QcmTypeHandler getTypeHandler() {
        return Quasatro.retrieveTypeHandler(asQcm(), QcmTypeHandler.DEFAULT);
    }

    public boolean isSelection() {
        return getTypeHandler().isSelection();
    }

    /**
     * The rating type set on the qcm, else the default one of its type.
     */
    public String getRatingType() {
        return ratingType != null ? ratingType : getTypeHandler().getDefaultRatingType();
    }

    public void setRatingType(String ratingType) {
        this.ratingType = ratingType;
    }

    public Qcm.Question getQuestion() {
        return question;
    }

    public List<Qcm.Comment> getComments() {
        if (comments == null)
            comments = new ArrayList<>();
        return comments;
    }

    public boolean hasComment() {
        return comments != null && !comments.isEmpty();
    }

    public Qcm.Comment getFirstComment() {
        return hasComment() ? comments.get(0) : null;
    }

    public List<Qcm.Proposition> getPropositions() {
        return getCorrectAnswers();
    }

    public List<Qcm.Proposition> getCorrectAnswers() {
        if (correctAnswers == null)
            correctAnswers = new ArrayList<>();
        return correctAnswers;
    }

    public Qcm.Proposition getCorrectAnswer(int index) {
        return getCorrectAnswers().get(index);
    }

    public int getPropositionCount() {
        return correctAnswers != null ? correctAnswers.size() : 0;
    }

    public boolean hasProposition() {
        return getPropositionCount() > 0;
    }

    public boolean isCaseSensitive() {
        for (Qcm.Proposition proposition : getCorrectAnswers())
            if (proposition.isCaseSensitive())
                return true;
        return false;
    }

    public int getExpectedSuccessCount() {
        return Quasatro.retrieveRatingTypeHandler(this, RatingTypeHandler.FOUND_ALL).rate(copyForExpectation()).getExpectedSuccessCount();
    }

    Exercise copyForExpectation() {
        Exercise copy = new Exercise();
        copy.type = type;
        copy.ratingType = ratingType;
        copy.correctAnswers = correctAnswers;
        copy.answers = new ArrayList<>();
        return copy;
    }

    public List<Qcm.Proposition> getDefaultAnswers() {
        return getTypeHandler().createDefaultAnswers(getCorrectAnswers());
    }

    public List<Qcm.Proposition> getAnswers() {
        if (answers == null)
            answers = new ArrayList<>();
        return answers;
    }

    public Qcm.Proposition getAnswer(int index) {
        return getAnswers().get(index);
    }

    public void setAnswers(List<Qcm.Proposition> answers) {
        this.answers = new ArrayList<>();
        if (answers != null)
            for (Qcm.Proposition answer : answers)
                this.answers.add(answer != null ? answer.copy() : null);
    }

    public void setAnswer(int index, Qcm.Proposition answer) {
        List<Qcm.Proposition> list = getAnswers();
        while (list.size() <= index)
            list.add(new Qcm.Proposition());
        list.set(index, answer);
    }

    public boolean isProspected() {
        return prospected;
    }

    public void setProspected(boolean prospected) {
        this.prospected = prospected;
    }

    /**
     * Treated: corrected, its answers can no longer change.
     */
    public boolean isTreated() {
        return treated;
    }

    public void setTreated(boolean treated) {
        this.treated = treated;
    }

    public void reset() {
        this.answers = getDefaultAnswers();
        this.prospected = false;
        this.treated = false;
    }

    public Rating rate() {
        return Quasatro.retrieveRatingTypeHandler(this, RatingTypeHandler.FOUND_ALL).rate(this);
    }

    /**
     * The rating of this exercise with its marks under the policy; treat marks it treated first.
     */
    public Rating getRating(com.quasatro.core.interfaces.RatingPolicy policy, boolean treat) {
        if (treat)
            treated = true;
        return policy != null ? policy.rate(this) : rate();
    }

    /**
     * Whether each item found counts ("each" rating types) rather than the whole exercise.
     */
    public boolean isAllowPartialSuccess() {
        String type = getRatingType();
        return type != null && type.endsWith("_each");
    }

    public void setTruth(int index, boolean truth) {
        List<Qcm.Proposition> list = getAnswers();
        while (list.size() <= index)
            list.add(new Qcm.Proposition());
        list.get(index).setTruth(truth);
    }

    /**
     * The single answer of the exercise (open questions).
     */
    public void setAnswer(Qcm.Proposition answer) {
        setAnswer(0, answer);
    }

    public void setAnswer(CharSequence label) {
        Qcm.Proposition answer = new Qcm.Proposition(label != null ? label.toString() : null, true);
        setAnswer(0, answer);
    }

    public Bundle getExtras() {
        if (extras == null)
            extras = new Bundle();
        return extras;
    }

    public Object getExtra(String key) {
        return extras != null ? extras.get(key) : null;
    }

    public Object putExtra(String key, Object value) {
        return getExtras().put(key, value);
    }

    @Override
    public String getSignature() {
        return qcmSignature;
    }

    public String getQcmSignature() {
        return qcmSignature;
    }

    /**
     * A qcm carrying the type of this exercise, to look its handlers up.
     */
    Qcm asQcm() {
        if (qcm != null)
            return qcm;
        Qcm newQcm = new Qcm(question);
        newQcm.setType(type);
        return newQcm;
    }

    public CopySheet.Sheet getSheet() {
        return new CopySheet.Sheet(this);
    }

    @Override
    public String toString() {
        return ToolKits.toJson(this);
    }
}
