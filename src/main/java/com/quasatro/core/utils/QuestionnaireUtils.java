/*
 * Merges questionnaires and reads questionnaires and summaries from JSON. mergeQuestionnaires
 * builds the result from the first non-null input and appends qcm copies from every input in
 * order; JSONReader parses a JSON string through ToolKits.fromJson, and the JSONObject and summary
 * readers go through that same string path.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;

import org.json.JSONObject;

public final class QuestionnaireUtils {
    private QuestionnaireUtils() {
    }

    /**
     * One questionnaire holding the qcms of all (in order), on the summary of the first one.
     */
    public static Questionnaire mergeQuestionnaires(Questionnaire... questionnaires) {
        // Created lazily from the first non-null questionnaire, so null inputs are skipped and the
        // config comes from the first non-null one.
        Questionnaire merged = null;
        for (Questionnaire questionnaire : questionnaires) {
            if (questionnaire == null)
                continue;
            if (merged == null) {
                // The config is copied through copy() and the qcm list starts empty, to be filled
                // by the loop below.
                merged = new Questionnaire(questionnaire, questionnaire.getConfig().copy(), new java.util.ArrayList<>(), true);
            }
            for (com.quasatro.core.entities.Qcm qcm : questionnaire.getQcms())
                merged.addQcm(qcm.copy());
        }
        if (merged == null)
            merged = new Questionnaire();
        // sync runs on both paths, after every qcm has been added.
        merged.sync();
        return merged;
    }

    /**
     * Reads the JSON form of questionnaires and summaries (what their toString writes).
     */
    public static final class JSONReader {
        private JSONReader() {
        }

        public static Questionnaire questionnaireFromJSONObject(String json) {
            // Null or blank text returns null without parsing.
            if (json == null || json.trim().isEmpty())
                return null;
            Questionnaire questionnaire = ToolKits.fromJson(json, Questionnaire.class);
            if (questionnaire != null && questionnaire.getQcms() == null)
                questionnaire.setQcms(null);
            return questionnaire;
        }

        public static Questionnaire questionnaireFromJSONObject(JSONObject json) {
            // The object is turned back into text and parsed through the string reader.
            return json != null ? questionnaireFromJSONObject(json.toString()) : null;
        }

        public static QSummary summaryFromJSONObject(String json) {
            Questionnaire questionnaire = questionnaireFromJSONObject(json);
            // Null whenever the questionnaire could not be read.
            return questionnaire != null ? new QSummary(questionnaire) : null;
        }
    }
}
