/*
 * Flat record of one collected copy sheet for a campaign: from turns a CopySheet into plain values
 * (its text, questionnaire id, reached and maximum marks) and stamps the current time, and the
 * getters read them back.
 */
package com.quasatro.survey.admin.core.models;

import com.quasatro.core.entities.CopySheet;

/**
 * One copy sheet collected for a campaign, as stored by the survey back-end.
 */
public class Collect {
    String campaignRef;
    String copySheet;
    String questionnaireId;
    double score;
    double maximumScore;
    long lastModified;

    public Collect() {
    }

    /**
     * Needs a non-null copy sheet, which is kept as its toString text rather than as an object.
     */
    public static Collect from(String campaignRef, CopySheet copySheet) {
        Collect collect = new Collect();
        collect.campaignRef = campaignRef;
        collect.copySheet = copySheet.toString();
        collect.questionnaireId = copySheet.getQuestionnaireId();
        // With no rating both scores stay 0.0, so a sheet without a rating reads as 0 of 0.
        if (copySheet.getRating() != null) {
            collect.score = copySheet.getRating().getReachedMarks();
            collect.maximumScore = copySheet.getRating().getMaximumMarks();
        }
        collect.lastModified = System.currentTimeMillis();
        return collect;
    }

    public String getCampaignRef() {
        return campaignRef;
    }

    public String getCopySheet() {
        return copySheet;
    }

    public String getQuestionnaireId() {
        return questionnaireId;
    }

    public double getScore() {
        return score;
    }

    public double getMaximumScore() {
        return maximumScore;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
