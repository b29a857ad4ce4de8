/*
 * Plural string ids for counts of imported questions and of validation issues.
 */
package app.res;

public abstract class PluralIds {
    public static final int importedQuestions = com.solrozo.qcm.R.plurals.importedQuestions;
    public static final int validationIssues = com.solrozo.qcm.R.plurals.validationIssues;
}
