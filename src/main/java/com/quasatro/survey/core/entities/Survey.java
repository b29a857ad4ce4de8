/*
 * Wraps a package as a survey whose settings live in the summary extra EXTRA_DEFINITION as a
 * Definition: the repositories copy sheets go to, the form to fill, and the anonymous and replay
 * flags. from reads and parses that extra, create writes one, and the getters answer from the
 * parsed definition. A Result built from a test turns the survey's repositories into one push
 * order each for the test's copy sheet.
 */
package com.quasatro.survey.core.entities;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QPackageWrapper;
import com.quasatro.core.utils.TestResult;
import com.quasatro.core.utils.ToolKits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A package run as a survey: its summary extra "X-component.survey" holds the repositories where
 * copy sheets go, the form those who answer fill, and whether they may stay anonymous or replay.
 */
public class Survey extends QPackageWrapper<QPackage> {
    public static final String EXTRA_DEFINITION = "X-component.survey";

    final Definition definition;

    Survey(QPackage qPackage, Definition definition) {
        super(qPackage);
        this.definition = definition;
    }

    /**
     * Throws InvalidSurveyException when the package or its summary is missing, when the extra is
     * absent, or when parsing it yields null.
     */
    public static Survey from(QPackage qPackage) throws InvalidSurveyException {
        if (qPackage == null || qPackage.getSummary() == null)
            throw new InvalidSurveyException("No package summary to read a survey from");
        Object raw = qPackage.getSummary().getExtras().get(EXTRA_DEFINITION);
        if (raw == null)
            throw new InvalidSurveyException("The package " + qPackage.getUriString() + " is not a survey");
        // A Definition object is used as is; a string is parsed as JSON; any other object is
        // turned into JSON and then parsed back.
        Definition definition = raw instanceof Definition ? (Definition) raw
                : ToolKits.fromJson(raw instanceof String ? (String) raw : ToolKits.toJson(raw), Definition.class);
        if (definition == null)
            throw new InvalidSurveyException("The survey definition of " + qPackage.getUriString() + " is unreadable");
        return new Survey(qPackage, definition);
    }

    /**
     * Makes the package a survey with the given definition.
     */
    public static Survey create(QPackage qPackage, Definition definition) {
        // Stores the definition as a JSON string, so a later from parses it back into a new
        // Definition; the summary must not be null.
        qPackage.getSummary().putExtra(EXTRA_DEFINITION, ToolKits.toJson(definition));
        return new Survey(qPackage, definition);
    }

    public QPackage getQPackage() {
        return getTarget();
    }

    public QSummary.Config getQuestionnaireConfig() {
        return getSummary().getConfig();
    }

    public List<Repository> getRepositories() {
        // A read-only view: callers can't add through it, but later addRepository calls on the
        // same definition show up.
        return definition.repositories != null ? Collections.unmodifiableList(definition.repositories) : Collections.emptyList();
    }

    public int getRepositoryCount() {
        return definition.repositories != null ? definition.repositories.size() : 0;
    }

    public Repository getRepository(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to getRepositoryCount minus one.
        return definition.repositories.get(index);
    }

    public Form getForm() {
        return definition.form;
    }

    public boolean isAnonymous() {
        return definition.anonymous;
    }

    public boolean isReplayAllowed() {
        return definition.replayAllowed;
    }

    public Result getResult(Test test) {
        return new Result(this, test);
    }

    public static class Definition {
        List<Repository> repositories = new ArrayList<>();
        Form form;
        boolean anonymous;
        /**
         * Replay is allowed and answers are not anonymous unless a definition says otherwise.
         */
        boolean replayAllowed = true;

        public Definition addRepository(Repository repository) {
            repositories.add(repository);
            return this;
        }

        public Definition setForm(Form form) {
            this.form = form;
            return this;
        }

        public Definition setAnonymous(boolean anonymous) {
            this.anonymous = anonymous;
            return this;
        }

        public Definition setReplayAllowed(boolean replayAllowed) {
            this.replayAllowed = replayAllowed;
            return this;
        }
    }

    /**
     * A test run on the survey, with its copy sheet carrying the answers to the survey form.
     */
    public static class Result extends TestResult<Survey> {
        public Result(Survey survey, Test test) {
            super(survey, test);
        }

        /**
         * One order per repository, each with a new id and all sharing the same copy sheet; no
         * repositories gives an empty list.
         */
        public List<PushOrder> createPushOrders() {
            List<PushOrder> orders = new ArrayList<>();
            for (Repository repository : getSource().getRepositories())
                orders.add(new PushOrder(repository, getCopySheet()));
            return orders;
        }
    }

    public static class InvalidSurveyException extends Exception {
        public InvalidSurveyException(String message) {
            super(message);
        }
    }
}
