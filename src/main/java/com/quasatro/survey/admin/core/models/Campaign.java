/*
 * Holds a campaign's stored fields, which have no setters, and tells from closedAt whether the
 * campaign is closed.
 */
package com.quasatro.survey.admin.core.models;

/**
 * A collect of copy sheets opened on a questionnaire, as stored by the survey back-end.
 */
public class Campaign {
    /**
     * Values of attemptPolicy, kept as plain strings.
     */
    public static final String ATTEMPT_POLICY_NONE = "attempt_policy_none",
            ATTEMPT_POLICY_ONCE_ONLY = "attempt_policy_once_only",
            ATTEMPT_POLICY_BEST_SCORE = "attempt_policy_best_score";

    String id;
    String title;
    String questionnaireId;
    String attemptPolicy;
    long createdAt;
    long closedAt;

    public Campaign() {
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getQuestionnaireId() {
        return questionnaireId;
    }

    public String getAttemptPolicy() {
        return attemptPolicy;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getClosedAt() {
        return closedAt;
    }

    public boolean isClosed() {
        // A closedAt of 0 means the campaign was never closed; a closing time in the future keeps
        // it open until that moment.
        return closedAt > 0 && closedAt <= System.currentTimeMillis();
    }
}
